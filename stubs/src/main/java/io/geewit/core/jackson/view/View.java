package io.geewit.core.jackson.view;

/**
 * Stand-in for the outside library's Jackson views, written from its callers: the views that
 * controllers answer through with @JsonView. Info and Page show what List shows, and more.
 */
public interface View {

    interface List {
    }

    interface Info extends List {
    }

    interface Page extends List {
    }
}
