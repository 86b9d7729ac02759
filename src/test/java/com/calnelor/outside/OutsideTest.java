package com.calnelor.outside;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.excel.ExcelTest;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;

/** Reads what the stand-in server was sent, and gives it data to answer with. */
abstract class OutsideTest extends ExcelTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Value("${xforce.message.url}")
    private String standIn;

    /** What the stand-in kept of this kind (sms, email, actions). */
    List<JsonNode> sent(String kind) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(standIn + "/_sent/" + kind)).build(),
                HttpResponse.BodyHandlers.ofString());
        List<JsonNode> sent = new ArrayList<>();
        json.readTree(response.body()).forEach(sent::add);
        return sent;
    }

    /** What the stand-in kept of this kind that matches, once at least one does (15 s at most). */
    List<JsonNode> awaitSent(String kind, Predicate<JsonNode> matching) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            List<JsonNode> found = sent(kind).stream().filter(matching).collect(Collectors.toList());
            if (!found.isEmpty()) {
                return found;
            }
            assertThat(System.currentTimeMillis()).as("nothing matching was sent as %s", kind).isLessThan(deadline);
            Thread.sleep(200);
        }
    }

    /** Adds entries (terminals or devices) that the stand-in answers look-ups with. */
    void standInData(String kind, Object entries) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(standIn + "/_data/" + kind))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(entries))).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).isEqualTo(200);
    }
}
