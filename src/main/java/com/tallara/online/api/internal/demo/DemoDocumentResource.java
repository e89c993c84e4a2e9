/*
 * Serves a built-in demo PDF over HTTP: its page-size JSON, PNG page images, and the PDF itself,
 * all read as classpath resources chosen by FileUtils from the request. A PUT stamps signatures
 * and texts onto a fresh temporary copy of the demo and stores the result's path in the HTTP
 * session under WebUtils.DEMO_DOCUMENT_ATTRIBUTE. The GET for the document then prefers that
 * session file and falls back to the unsigned resource. As a result, each session sees its own
 * signed copy while the packaged demo is never changed.
 */
package com.tallara.online.api.internal.demo;

import com.tallara.online.api.internal.json.DocumentSignatureJson;
import com.tallara.online.api.internal.json.DocumentTextJson;
import com.tallara.online.api.internal.json.DocumentUpdateJson;
import com.tallara.online.pdf.PdfDocumentService;
import com.tallara.online.utils.FileUtils;
import com.tallara.online.utils.FontUtils;
import com.tallara.online.utils.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

@Path("documents/demo")
public class DemoDocumentResource {


	private static final Logger logger = Logger
			.getLogger(DemoDocumentResource.class);

	/**
	 * One service instance is shared by every request this resource object handles, so any state
	 * it holds is shared across sessions.
	 */
	private PdfDocumentService pdfDocumentService = new PdfDocumentService();

	@GET
	@Path("metadata")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPageSizes(@Context final HttpServletRequest request) {
		InputStream stream = null;
		try {
			// The resource path comes from the request, so different requests can get different
			// page-size files; the JSON text is returned as is, without parsing.
			stream = getClass().getResourceAsStream(FileUtils.getDemoPageSizesFile(request));
			return Response.ok(IOUtils.toString(stream)).build();
		} catch (Exception e) {
			logger.error("Failed to get page sizes for demo document", e);
			throw new WebApplicationException(e);
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	@GET
	@Path("pageimages/{pageNumber}")
	@Produces("image/png")
	public Response getPageImage(
			@PathParam("pageNumber") final int pageNumber,
			@Context final HttpServletRequest request) {
		// The body is produced later, when the container writes the response, so errors inside
		// write() surface after this method has already returned a 200 response.
		StreamingOutput output = new StreamingOutput() {
			@Override
			public void write(OutputStream os) throws IOException,
					WebApplicationException {
				InputStream stream = null;
				try {
					// The page number from the path is passed straight to FileUtils, which picks
					// the image resource; no range check is done here.
					final String filename = FileUtils.getDemoPageImageFile(request, pageNumber);
					stream = getClass().getResourceAsStream(filename);
					IOUtils.copy(stream, os);
				} catch (Exception e) {
					logger.error("Failed to get page image for demo document",
							e);
					throw new WebApplicationException(e);
				} finally {
					IOUtils.closeQuietly(stream);
				}
			}
		};
		return Response.ok(output).build();
	}



	/**
	 * Only signatures and texts are used; the fields list of the update body is ignored, and a
	 * request with both lists null or empty changes nothing and still returns 200.
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateDocument(final DocumentUpdateJson documentJson,
			@Context final HttpServletRequest request) {
		List<DocumentSignatureJson> signatures = documentJson
				.getSignatures();
		List<DocumentTextJson> texts = documentJson.getTexts();

		if ((signatures != null && !signatures.isEmpty())
				|| (texts != null && !texts.isEmpty())) {

			HttpSession session = request.getSession();
			File demoSourceTempFile = null;
			try {

				// Each update starts from the unsigned packaged demo, not from the previous signed
				// file, so a second PUT replaces earlier signatures instead of adding to them.
				demoSourceTempFile = copyDemoToTempFile(request);

				File signedFile = FileUtils.createTempFile();
				// The output file is tied to the session through WebUtils.scheduleForDeletion
				// rather than deleted in this method, because later GET requests must still be
				// able to read it.
				WebUtils.scheduleForDeletion(signedFile, session);

				File fontFile = FontUtils
						.getFontFileForTexts(request.getSession()
								.getServletContext());

				long millis = System.currentTimeMillis();
				// Add signature and create signed file
				pdfDocumentService.addContentToDocument(demoSourceTempFile,
						signedFile, signatures, texts, fontFile);
				logger.debug(String.format(
						"Added signartures to file in %d millis",
						System.currentTimeMillis() - millis));
				// Storing the absolute path is what makes getDocument return the signed copy; this
				// only happens after addContentToDocument completes without an exception.
				session.setAttribute(WebUtils.DEMO_DOCUMENT_ATTRIBUTE,
						signedFile.getAbsolutePath());

			} catch (Exception e) {
				logger.error("Failed to add signatures to document", e);
				throw new WebApplicationException(e);
			} finally {
				// The unsigned working copy is needed only as input to addContentToDocument, so it
				// is deleted whether or not signing succeeded.
				FileUtils.deleteTempFile(demoSourceTempFile);
			}
		}
		return Response.ok().build();
	}


	@GET
	@Produces("application/pdf")
	public Response getDocument(@Context final HttpServletRequest request) {
		// The session is looked up inside write(), so the choice between the signed file and the
		// packaged demo is made at the moment the body is streamed.
		StreamingOutput output = new StreamingOutput() {
			@Override
			public void write(OutputStream os) throws IOException,
					WebApplicationException {
				HttpSession session = request.getSession();
				InputStream stream = null;
				try {
					String documentFilename = (String) session.getAttribute(WebUtils.DEMO_DOCUMENT_ATTRIBUTE);
					// A missing session attribute means no successful update has happened in this
					// session yet, so the original demo resource is sent.
					if (null != documentFilename) {
						stream = new FileInputStream(documentFilename);
					} else {
						String filename = FileUtils.getDemoFile(request);
						stream = getClass().getResourceAsStream(filename);
					}
					IOUtils.copy(stream, os);
				} catch (Exception e) {
					logger.error("Failed to get demo document", e);
					throw new WebApplicationException(e);
				} finally {
					IOUtils.closeQuietly(stream);
				}
			}
		};

		// The download name comes from getDemoFilename, which is a separate call from the resource
		// path used for the body, and it is quoted in the Content-Disposition header.
		String filename = FileUtils.getDemoFilename(request);
		String headerValue = "attachment;filename=\"" + filename + "\"";
		return Response.ok(output)
				.header("Content-Disposition", headerValue).build();
	}
	
	/**
	 * Copies the request's demo resource into a new temporary file and returns it; the caller owns
	 * the file and must delete it. IOException is rethrown unchecked, which updateDocument turns
	 * into a WebApplicationException.
	 */
	private File copyDemoToTempFile(final HttpServletRequest request) {
		InputStream stream = null;
		FileOutputStream documentFileStream = null;
		File demoSourceTempFile = null;
		long millis = System.currentTimeMillis();
		try {
			String sourceFilename = FileUtils.getDemoFile(request);
			stream = getClass().getResourceAsStream(sourceFilename);

			demoSourceTempFile = FileUtils.createTempFile();

			documentFileStream = new FileOutputStream(demoSourceTempFile);
			IOUtils.copy(stream, documentFileStream);
			return demoSourceTempFile;
		} catch (IOException e) {
			throw new RuntimeException(
					"Failed to copy demo document content to temporary file", e);
		} finally {
			// Both streams are closed on success and failure, and the elapsed time is logged even
			// when the copy failed.
			IOUtils.closeQuietly(stream);
			IOUtils.closeQuietly(documentFileStream);
			logger.debug(String.format("Copied demo document in file in %d millis", System.currentTimeMillis() - millis));
		}
	}
}
