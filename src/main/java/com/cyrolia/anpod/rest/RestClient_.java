/*
 * Implements RestClient with one RestTemplate shared by all calls. Each method joins a fixed root
 * URL with a path template, fills the template's placeholders from a map of named variables, and
 * runs a GET. The Jackson converter then turns the body into the requested type. Every method
 * returns only the response body, so the status code and headers are discarded.
 */
package com.cyrolia.anpod.rest;

import android.content.Context;

import com.cyrolia.anpod.model.Picture;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class RestClient_ implements RestClient {

    private String rootUrl = "http://gallery-service.example/v1";

    private RestTemplate restTemplate = new RestTemplate();

    /**
     * The Context argument is not used; the constructor only registers the JSON converter, which
     * has to be in place before any request is sent.
     */
    public RestClient_(Context context) {
        restTemplate.getMessageConverters().add(new MappingJacksonHttpMessageConverter());
    }

    @Override
    public PictureList after(long timestamp) {
        // The map key must equal the placeholder name; for example, timestamp 1380000000 expands
        // the template to /pictures?after=1380000000.
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("timestamp", timestamp);
        ResponseEntity<PictureList> response = restTemplate.exchange(rootUrl.concat("/pictures?after={timestamp}"), HttpMethod.GET, null, PictureList.class, urlVariables);
        return response.getBody();
    }

    @Override
    public PictureList search(String query) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("query", query);
        // The search text goes in through template expansion rather than string concatenation, so
        // RestTemplate handles its encoding.
        ResponseEntity<PictureList> response = restTemplate.exchange(rootUrl.concat("/pictures?query={query}"), HttpMethod.GET, null, PictureList.class, urlVariables);
        return response.getBody();
    }

    @Override
    public Picture picture(long timestamp) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("timestamp", timestamp);
        ResponseEntity<Picture> response = restTemplate.exchange(rootUrl.concat("/picture/{timestamp}"), HttpMethod.GET, null, Picture.class, urlVariables);
        return response.getBody();
    }

    @Override
    public PictureList pictures() {
        // There are no placeholders here, so the overload without a variable map is used.
        ResponseEntity<PictureList> response = restTemplate.exchange(rootUrl.concat("/pictures"), HttpMethod.GET, null, PictureList.class);
        return response.getBody();
    }

    @Override
    public PictureList before(long timestamp) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("timestamp", timestamp);
        ResponseEntity<PictureList> response = restTemplate.exchange(rootUrl.concat("/pictures?before={timestamp}"), HttpMethod.GET, null, PictureList.class, urlVariables);
        return response.getBody();
    }

}
