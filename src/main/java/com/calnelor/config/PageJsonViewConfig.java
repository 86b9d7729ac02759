/*
 * Registers a Jackson mix-in through Spring Boot's ObjectMapper builder customizer, so Spring
 * Data's paging types keep their properties when a response is written with a JSON view.
 */
package com.calnelor.config;

import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Pages answered through a JSON view: Spring Data's page, pageable and sort carry no view, so
 * their properties would be left out. This mix-in gives them all {@link View.List}, which the
 * other views extend.
 */
@Configuration
public class PageJsonViewConfig {

    @JsonView(View.List.class)
    interface ListViewMixIn {
    }

    @Bean
    public Jackson2ObjectMapperBuilderCustomizer pageJsonViewCustomizer() {
        // Only these three types get the mix-in; the page's content elements still follow their
        // own view annotations.
        return builder -> builder
                .mixIn(Page.class, ListViewMixIn.class)
                .mixIn(Pageable.class, ListViewMixIn.class)
                .mixIn(Sort.class, ListViewMixIn.class);
    }
}
