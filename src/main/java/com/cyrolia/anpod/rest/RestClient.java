/*
 * Declares the gallery service's GET endpoints as annotated methods; RestClient_ implements each
 * one as a RestTemplate call whose Jackson converter decodes the JSON body into the declared
 * return type.
 */
package com.cyrolia.anpod.rest;

import com.cyrolia.anpod.model.Picture;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;

@Rest(rootUrl = "http://gallery-service.example/v1", converters = { MappingJacksonHttpMessageConverter.class })
public interface RestClient {

	@Get("/pictures")
	PictureList pictures();

	// The {query} and {timestamp} placeholders in these paths are filled from the method argument
	// of the same name.
	@Get("/pictures?query={query}")
	PictureList search(String query);

	@Get("/picture/{timestamp}")
	Picture picture(long timestamp);
	
	@Get("/pictures?before={timestamp}")
	PictureList before(long timestamp);

	@Get("/pictures?after={timestamp}")
	PictureList after(long timestamp);
}
