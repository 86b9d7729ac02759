/*
 * All three fields are in the List view, so a response serialized with View.List includes each of
 * them. Lombok generates the getters and setters.
 */
package com.calnelor.business.file.controller.vo;

import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;
import lombok.Getter;
import lombok.Setter;

/**
 * Answer to an asynchronous import or export: the id of its file record, its business type and,
 * for an import, the id of the uploaded file.
 */
@Getter
@Setter
public class ImportFileRespVo {

    @JsonView(View.List.class)
    private Long id;

    @JsonView(View.List.class)
    private String businessType;

    @JsonView(View.List.class)
    private Long fileId;
}
