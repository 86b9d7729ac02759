/*
 * Maps one row of excel_file_store, the record that an import or export job writes its progress
 * into and callers read back. There are no lifecycle hooks, so status, counts and message change
 * only when code sets them through the Lombok setters and saves the row. JPA accesses the columns
 * through the annotated getters, and Hibernate proxy fields are kept out of JSON.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Setter;

/**
 * The record of an asynchronous Excel import or export.
 */
@Setter
@Entity
@Table(name = "excel_file_store")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class ExcelFileStore {

    private Long id;
    private String businessType;
    private String fileName;
    /** the uploaded file (imports) */
    private Long sourceFileId;
    /** the written file (export, or the import result) */
    private Long targetFileId;
    // This is a plain Integer whose values are not fixed here; readers depend on whatever codes
    // the job writes.
    private Integer status;
    private String message;
    // Both counts are null, not zero, until the job sets them.
    private Long successSize;
    private Long failSize;
    // The user and tenant are stored as plain ids with no relation mapped, so any ownership check
    // is left to the code that queries these rows.
    private Long userId;
    private Long tenantId;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    @JsonView(View.List.class)
    public Long getId() {
        return id;
    }

    @Column(name = "business_type")
    @JsonView(View.List.class)
    public String getBusinessType() {
        return businessType;
    }

    @Column(name = "file_name")
    @JsonView(View.List.class)
    public String getFileName() {
        return fileName;
    }

    @Column(name = "source_file_id")
    @JsonView(View.List.class)
    public Long getSourceFileId() {
        return sourceFileId;
    }

    @Column(name = "target_file_id")
    @JsonView(View.List.class)
    public Long getTargetFileId() {
        return targetFileId;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }

    // The length of 2000 is declared for schema generation, so a longer message may not fit the
    // column.
    @Column(name = "message", length = 2000)
    @JsonView(View.List.class)
    public String getMessage() {
        return message;
    }

    @Column(name = "success_size")
    @JsonView(View.List.class)
    public Long getSuccessSize() {
        return successSize;
    }

    @Column(name = "fail_size")
    @JsonView(View.List.class)
    public Long getFailSize() {
        return failSize;
    }

    @Column(name = "user_id")
    @JsonView(View.List.class)
    public Long getUserId() {
        return userId;
    }

    @Column(name = "tenant_id")
    @JsonView(View.List.class)
    public Long getTenantId() {
        return tenantId;
    }
}
