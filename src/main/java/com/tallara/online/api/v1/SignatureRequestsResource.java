/*
 * Checks that a signature request body is present and names at least one document, answering 400
 * with a message otherwise. It then passes the body and the request to
 * SendSignatureRequestCommand, whose execute authenticates the API key and sends the request.
 */
package com.tallara.online.api.v1;

import com.tallara.online.api.v1.comands.SendSignatureRequestCommand;
import com.tallara.online.api.v1.json.MessageJson;
import com.tallara.online.api.v1.json.SignatureRequestJson;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Signature requests of the public API: POST /api/v1/signature_requests sends one (JSON body)
 */
@Path("signature_requests")
public class SignatureRequestsResource {

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response sendSignatureRequest(SignatureRequestJson signatureRequestJson, @Context HttpServletRequest request) {
        // Checked before authentication, so an empty request gets 400 even without a valid API
        // key.
        if (signatureRequestJson == null || signatureRequestJson.getDocuments().isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new MessageJson("The signature request must name at least one document"))
                    .build();
        }
        return new SendSignatureRequestCommand(request, signatureRequestJson).execute();
    }
}
