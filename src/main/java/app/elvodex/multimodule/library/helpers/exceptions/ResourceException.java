package app.elvodex.multimodule.library.helpers.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Runtime exception for bad input or a failed resource, carrying the HTTP status to answer with.
 */
public class ResourceException extends ResponseStatusException {

    public ResourceException(HttpStatus status, String message) {
        super(status, message);
    }
}
