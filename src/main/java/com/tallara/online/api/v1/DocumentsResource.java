/*
 * Checks that a multipart upload has a "file" part with a file name, answering 400 with a message
 * otherwise. It then hands the stream, its disposition and the request to
 * UploadDocumentApiCommand, whose execute does the API-key authentication, runs the upload and
 * builds the answer.
 */
package com.tallara.online.api.v1;

import com.tallara.online.api.v1.comands.UploadDocumentApiCommand;
import com.tallara.online.api.v1.json.MessageJson;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Documents of the public API: POST /api/v1/documents uploads a PDF (multipart field "file")
 */
@Path("documents")
public class DocumentsResource {

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response uploadDocument(@FormDataParam("file") InputStream fileStream,
            @FormDataParam("file") FormDataContentDisposition fileDisposition,
            @Context HttpServletRequest request) {
        // This check runs before authentication, so a request without a file part gets 400 even
        // when it carries no valid API key.
        if (fileStream == null || fileDisposition == null || fileDisposition.getFileName() == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new MessageJson("The file must be sent as the multipart field \"file\""))
                    .build();
        }
        return new UploadDocumentApiCommand(request, fileStream, fileDisposition).execute();
    }
}
