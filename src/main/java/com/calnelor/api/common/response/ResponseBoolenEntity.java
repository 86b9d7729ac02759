/*
 * Generic response body carrying a status code, a message, an overall result of type B and a list
 * of entries of type D, built through the ok and fail factories or filled by setters.
 */
package com.calnelor.api.common.response;

import com.calnelor.constants.ResponseCode;
import com.fasterxml.jackson.annotation.JsonView;
import io.geewit.core.jackson.view.View;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

/**
 * Body of a batch answer: an overall flag (result) and the entries it was reached with (data).
 */
@Setter
@ToString
public class ResponseBoolenEntity<B, D> {

    private String code;
    private String message;
    private B result;
    private List<D> data;

    public ResponseBoolenEntity() {
    }

    public ResponseBoolenEntity(String code, String message, B result, List<D> data) {
        this.code = code;
        this.message = message;
        this.result = result;
        this.data = data;
    }

    /**
     * ok always pairs ResponseCode.SUCCESS with the message "success"; the caller supplies both
     * the result and the list.
     */
    public static <B, D> ResponseBoolenEntity<B, D> ok(B result, List<D> data) {
        return new ResponseBoolenEntity<>(ResponseCode.SUCCESS, "success", result, data);
    }

    public static <B, D> ResponseBoolenEntity<B, D> fail(String code, String message) {
        // A failure carries neither result nor list, so readers must check code before using
        // either of them.
        return new ResponseBoolenEntity<>(code, message, null, null);
    }

    @JsonView(View.List.class)
    public String getCode() {
        return code;
    }

    @JsonView(View.List.class)
    public String getMessage() {
        return message;
    }

    @JsonView(View.List.class)
    public B getResult() {
        return result;
    }

    @JsonView(View.List.class)
    public List<D> getData() {
        return data;
    }
}
