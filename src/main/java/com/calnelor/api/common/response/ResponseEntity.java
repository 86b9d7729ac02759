/*
 * Generic single-result response body: ok fills the code from ResponseCode.SUCCESS with the
 * message "success", while fail takes the caller's code and message and leaves the result null.
 */
package com.calnelor.api.common.response;

import com.calnelor.constants.ResponseCode;
import com.fasterxml.jackson.annotation.JsonView;
import io.geewit.core.jackson.view.View;
import lombok.Setter;
import lombok.ToString;

/**
 * Body of every answer: code ("1" success, other codes failure), message and result.
 */
@Setter
@ToString
public class ResponseEntity<T> {

    private String code;
    private String message;
    private T result;

    public ResponseEntity() {
    }

    public ResponseEntity(String code, String message, T result) {
        this.code = code;
        this.message = message;
        this.result = result;
    }

    public static <T> ResponseEntity<T> ok() {
        // Used by endpoints that report only success, so the result stays null.
        return new ResponseEntity<>(ResponseCode.SUCCESS, "success", null);
    }

    public static <T> ResponseEntity<T> ok(T result) {
        return new ResponseEntity<>(ResponseCode.SUCCESS, "success", result);
    }

    public static <T> ResponseEntity<T> fail(String code, String message) {
        return new ResponseEntity<>(code, message, null);
    }

    /**
     * Each getter sits in the View.List JSON view, so all three fields are written when a response
     * is rendered with that view.
     */
    @JsonView(View.List.class)
    public String getCode() {
        return code;
    }

    @JsonView(View.List.class)
    public String getMessage() {
        return message;
    }

    @JsonView(View.List.class)
    public T getResult() {
        return result;
    }
}
