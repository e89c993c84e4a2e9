/*
 * Serves one document, chosen by the id in the path, to the logged-in user: its metadata as JSON,
 * its pages as PNG images, a PUT that applies field changes and stamps signatures and texts, and
 * the PDF download. Each endpoint first resolves the user through loggedInUser (401) and, except
 * for page images already cached in the session, checks the document through findDocument (404).
 * Page images come from a DigiPdfDecoder kept per document id in a map held in the HTTP session.
 * getMetadata always opens a fresh decoder, getPageImage reuses the cached one or opens one, and a
 * signing PUT drops it so the next request renders the signed PDF. Every replaced decoder is
 * disposed, and audit events are recorded for opening, closing, signing and downloading.
 */
package com.tallara.online.api.internal;

import com.tallara.online.api.internal.json.BrandingConfigJson;
import com.tallara.online.api.internal.json.DocumentMetadataJson;
import com.tallara.online.api.internal.json.DocumentSignatureJson;
import com.tallara.online.api.internal.json.DocumentTextJson;
import com.tallara.online.api.internal.json.DocumentUpdateJson;
import com.tallara.online.api.internal.json.JsonConverter;
import com.tallara.online.domain.BrandingConfig;
import com.tallara.online.domain.Document;
import com.tallara.online.domain.DocumentRole;
import com.tallara.online.domain.User;
import com.tallara.online.dto.AuditSignatureDto;
import com.tallara.online.dto.DocumentFieldsDto;
import com.tallara.online.pdf.DigiPdfDecoder;
import com.tallara.online.pdf.PdfDocumentService;
import com.tallara.online.service.DocumentFieldsService;
import com.tallara.online.service.DocumentService;
import com.tallara.online.service.UserData;
import com.tallara.online.service.audit.AuditDocumentService;
import com.tallara.online.utils.DocumentUtils;
import com.tallara.online.utils.FileUtils;
import com.tallara.online.utils.FontUtils;
import com.tallara.online.utils.TransactionCallback;
import com.tallara.online.utils.WebUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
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

/**
 * A document of the logged-in user, as its author or as an invited signer (with the access code entered, if any):
 * its metadata, page images, signing and fields, and the PDF.
 */
@Path("documents/{documentId}")
public class DocumentResource {

	private static final Logger logger = Logger.getLogger(DocumentResource.class);

	private final PdfDocumentService pdfDocumentService = new PdfDocumentService();
	private final DocumentService documentService = new DocumentService();
	private final DocumentFieldsService documentFieldsService = new DocumentFieldsService();
	private final AuditDocumentService auditDocumentService = new AuditDocumentService();

	/**
	 * Injected from the path for each request; every helper reads it, which is why none of them
	 * takes a document id argument.
	 */
	@PathParam("documentId")
	private String documentId;

	@GET
	@Path("metadata")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getMetadata(@Context final HttpServletRequest request) {
		// The user and the access check come first, so a request without access fails with 401 or
		// 404 before any PDF is loaded.
		User user = loggedInUser();
		Document document = findDocument(user);
		// getSession() without an argument creates a session when none exists, so the decoder map
		// always has a place to live.
		HttpSession session = request.getSession();

		// the current PDF: a new decoder serves the page images from now on
		DigiPdfDecoder decoder = openDecoder(session);
		// Roles are flattened to their names in the order fieldsDto returns them, then passed to
		// the JSON as an array.
		DocumentFieldsDto fieldsDto = documentFieldsService.getFieldsData(documentId, user);
		List<String> roles = new ArrayList<>();
		for (DocumentRole role : fieldsDto.getRoles()) {
			roles.add(role.getName());
		}
		// the author places fields for roles when coming from the invitation dialog's preview
		boolean fieldMode = isAuthor(document, user)
				&& Boolean.TRUE.equals(session.getAttribute(WebUtils.PREVIEW_MODE_ATTRIBUTE));

		// The branding is that of the document's author, not of the viewing user, and is null when
		// the author has none.
		DocumentMetadataJson metadata = new DocumentMetadataJson(decoder.getPageSizes(),
				JsonConverter.toJson(fieldsDto.getFields()), roles.toArray(new String[roles.size()]),
				fieldsDto.isInvitationSent(), fieldsDto.isInvitationMode(), fieldsDto.isInvitationOpen(),
				fieldMode, loadBrandingConfig(document.getAuthor()));
		// Recorded only after the metadata has been built, so a failure above leaves no open
		// event.
		auditDocumentService.openDocumentEvent(user, document);
		return Response.ok(metadata).build();
	}

	@GET
	@Path("pageimages/{pageNumber}")
	@Produces("image/png")
	public Response getPageImage(@PathParam("pageNumber") final int pageNumber, @Context final HttpServletRequest request) {
		// A page number that is not an integer fails parameter conversion, which JAX-RS answers
		// with 404 before this method runs.
		User user = loggedInUser();
		HttpSession session = request.getSession();
		DigiPdfDecoder decoder = getDecoders(session).get(documentId);
		// With no cached decoder (a new session, or one dropped after signing), the document is
		// looked up only as an access check; its result is not used.
		if (decoder == null) {
			findDocument(user);
			decoder = openDecoder(session);
		}

		// The page is rendered before the response is built, so a rendering failure becomes a 500
		// response instead of breaking a response already being written.
		final BufferedImage image;
		try {
			image = decoder.getPageImage(pageNumber);
		} catch (Exception e) {
			logger.error(String.format("Failed to get image of page %d of document %s", pageNumber, documentId), e);
			throw new WebApplicationException(e);
		}
		// Only the PNG encoding is deferred; it runs when JAX-RS writes the body.
		StreamingOutput output = new StreamingOutput() {
			@Override
			public void write(OutputStream os) throws IOException, WebApplicationException {
				ImageIO.write(image, "png", os);
			}
		};
		return Response.ok(output).build();
	}

	/**
	 * Applies the field actions (the author's ADD/UPDATE/DELETE, a signer's FILL) and stamps the signatures and texts
	 * into the PDF, which is saved as signed. With neither signatures nor texts, the document is closed.
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateDocument(final DocumentUpdateJson documentJson, @Context final HttpServletRequest request) {
		User user = loggedInUser();
		Document document = findDocument(user);
		// Absent lists become empty lists, so the checks and loops below treat a missing part like
		// an empty one.
		List<DocumentSignatureJson> signatures = documentJson.getSignatures() == null
				? Collections.<DocumentSignatureJson>emptyList() : documentJson.getSignatures();
		List<DocumentTextJson> texts = documentJson.getTexts() == null
				? Collections.<DocumentTextJson>emptyList() : documentJson.getTexts();

		// The invitation check guards stamping only. When the document is in invitation mode and
		// the invitation is no longer open, only the author may add signatures or texts, while
		// field-only updates skip the check.
		if (!signatures.isEmpty() || !texts.isEmpty()) {
			DocumentFieldsDto fieldsDto = documentFieldsService.getFieldsData(documentId, user);
			if (fieldsDto.isInvitationMode() && !fieldsDto.isInvitationOpen() && !isAuthor(document, user)) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}
		}

		// Field actions are applied before any stamping, and also when nothing is to be stamped.
		documentFieldsService.updateDocumentFields(documentId, JsonConverter.toDto(documentJson.getFields()), user);

		// Nothing to stamp means the PDF is unchanged, so the cached decoder stays valid and only
		// a close event is recorded.
		if (signatures.isEmpty() && texts.isEmpty()) {
			auditDocumentService.closeDocumentEvent(user, document);
			return Response.ok().build();
		}

		HttpSession session = request.getSession();
		// Declared outside the try so that the finally block can release whichever of them was
		// created before a failure.
		File sourceFile = null;
		File signedFile = null;
		FileInputStream signedStream = null;
		try {
			sourceFile = DocumentUtils.loadDocumentInTempFile(documentId);
			signedFile = FileUtils.createTempFile();
			// The source PDF is read from one temporary file and written, with the stamped
			// content, to a second one.
			pdfDocumentService.addContentToDocument(sourceFile, signedFile, signatures, texts,
					FontUtils.getFontFileForTexts(session.getServletContext()));

			// recorded first, so that the audit trail of the completed document holds this signature
			auditDocumentService.signDocumentEvent(user, document, toAuditSignatures(signatures));

			// saveSignedDocument receives both a stream on the signed file and the file itself;
			// the stream is closed in the finally block.
			signedStream = new FileInputStream(signedFile);
			documentService.saveSignedDocument(documentId, signedStream, signedFile, user,
					WebUtils.getResourceBundle(request), WebUtils.getApplicationRootUrl(request), signatures);
		} catch (Exception e) {
			// Any failure while stamping, auditing or saving is logged and answered with 500.
			logger.error("Failed to sign document " + documentId, e);
			throw new WebApplicationException(e);
		} finally {
			// The stream is closed before the signed file is deleted.
			IOUtils.closeQuietly(signedStream);
			FileUtils.deleteTempFile(sourceFile);
			FileUtils.deleteTempFile(signedFile);
		}

		// the page images must show the signed PDF
		discardDecoder(session, getDecoders(session).remove(documentId));
		return Response.ok().build();
	}

	@GET
	@Produces("application/pdf")
	public Response getDocument(@Context final HttpServletRequest request) {
		final User user = loggedInUser();
		Document document = findDocument(user);
		// Read during the request, so the streamed copy uses this request's access code hash and
		// resource bundle even though it is written later.
		final String accessCodeHash = UserData.getAccessCodeHash(documentId);
		final ResourceBundle resourceBundle = WebUtils.getResourceBundle(request);

		StreamingOutput output = new StreamingOutput() {
			@Override
			public void write(OutputStream os) throws IOException, WebApplicationException {
				documentService.copyDocumentToStreamWithTrail(documentId, os, resourceBundle, user, accessCodeHash);
			}
		};
		// Recorded when the response is built, before any byte is streamed.
		auditDocumentService.downloadDocumentEvent(user, document);

		// FileUtils.PDF is appended unless the lowercased name already ends with it.
		String filename = document.getName().toLowerCase().endsWith(FileUtils.PDF)
				? document.getName() : document.getName() + FileUtils.PDF;
		String headerValue;
		try {
			// The quoted filename replaces every character outside printable ASCII, and every
			// double quote, with an underscore, while filename* carries the full name UTF-8
			// percent-encoded. For example, Report ü "A".pdf gives filename="Report _ _A_.pdf" and
			// filename*=UTF-8''Report%20%C3%BC%20%22A%22.pdf, where URLEncoder's + for a space is
			// turned into %20.
			headerValue = "attachment;filename=\"" + filename.replaceAll("[^\\x20-\\x7E]|\"", "_")
					+ "\";filename*=UTF-8''" + URLEncoder.encode(filename, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			// URLEncoder signals an unknown charset with UnsupportedEncodingException, a subclass
			// of IOException.
			throw new WebApplicationException(e);
		}
		return Response.ok(output).header("Content-Disposition", headerValue).build();
	}

	private static User loggedInUser() {
		// An unauthenticated request is answered with 401.
		if (!UserData.isLoggedIn()) {
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}
		return UserData.user();
	}

	private static boolean isAuthor(Document document, User user) {
		return document.getAuthor().getId() == user.getId();
	}

	/**
	 * The document, if the user is its author or an invited signer who has entered the access code (if any).
	 */
	private Document findDocument(final User user) {
		// The lookup is given the access code hash stored for this document, so it can also
		// enforce an entered access code.
		final String accessCodeHash = UserData.getAccessCodeHash(documentId);
		Document document = (Document) new TransactionCallback() {
			@Override
			public Object doInTransaction(EntityManager em) {
				return Document.getByIdAndUserAndAccessCode(em, documentId, user, accessCodeHash);
			}
		}.execute();
		if (document == null) {
			// A missing document and a document the user may not see both give 404.
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return document;
	}

	private static BrandingConfigJson loadBrandingConfig(final User author) {
		// Null means the author has no branding, which the metadata passes on as null; otherwise
		// the settings are copied field by field into the JSON.
		BrandingConfig config = (BrandingConfig) new TransactionCallback() {
			@Override
			public Object doInTransaction(EntityManager em) {
				return BrandingConfig.getBrandingConfigLight(em, author);
			}
		}.execute();
		if (config == null) {
			return null;
		}
		return new BrandingConfigJson(config.getExternalId(), config.getFillOutDocumentHeader(),
				config.getFillOutDocumentOneFieldMessage(), config.getFillOutDocumentMessage(), config.getDoneButton(),
				config.isSignatureRequired(), config.isSignatureTextAccepted(), config.isSignatureDrawAccepted(),
				config.isSignatureUploadAccepted(), config.isRequestNewSignature());
	}

	private static List<AuditSignatureDto> toAuditSignatures(List<DocumentSignatureJson> signatures) {
		// One audit entry per signature, in the same order, with page, rectangle and the text,
		// drawing or image data.
		List<AuditSignatureDto> auditSignatures = new ArrayList<>();
		for (DocumentSignatureJson signature : signatures) {
			auditSignatures.add(new AuditSignatureDto(signature.getUsedSignature(), signature.getPage(),
					signature.getRectangle(), signature.getText(), signature.getDraw(), signature.getImage()));
		}
		return auditSignatures;
	}

	/**
	 * Decoders of the session's documents by document id (each also scheduled for disposing at session end).
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, DigiPdfDecoder> getDecoders(HttpSession session) {
		// The map is created lazily under the session mutex, so two concurrent first requests
		// cannot each store a map and lose one. A ConcurrentHashMap keeps the later get, put and
		// remove calls outside the mutex consistent.
		synchronized (WebUtils.getSessionMutex(session)) {
			Map<String, DigiPdfDecoder> decoders = (Map<String, DigiPdfDecoder>) session.getAttribute(WebUtils.DOCUMENT_STATE_ATTRIBUTE);
			if (decoders == null) {
				decoders = new ConcurrentHashMap<>();
				session.setAttribute(WebUtils.DOCUMENT_STATE_ATTRIBUTE, decoders);
			}
			return decoders;
		}
	}

	/**
	 * Loads the document's PDF into a new decoder kept in the session, in place of the document's previous one.
	 */
	private DigiPdfDecoder openDecoder(HttpSession session) {
		// The temporary copy is scheduled for deletion with the session, because the decoder built
		// on it keeps reading it for later page images.
		File file = DocumentUtils.loadDocumentInTempFile(documentId);
		WebUtils.scheduleForDeletion(file, session);
		DigiPdfDecoder decoder = pdfDocumentService.buildPdfDecoder(file);
		// Scheduling the new decoder and swapping it into the map happen under one lock. put
		// returns the document's previous decoder, which is then discarded.
		synchronized (WebUtils.getSessionMutex(session)) {
			WebUtils.scheduleForDisposing(decoder, session);
			discardDecoder(session, getDecoders(session).put(documentId, decoder));
		}
		return decoder;
	}

	@SuppressWarnings("unchecked")
	private static void discardDecoder(HttpSession session, DigiPdfDecoder decoder) {
		// A null decoder means there is nothing to replace.
		if (decoder == null) {
			return;
		}
		synchronized (WebUtils.getSessionMutex(session)) {
			// The decoder is taken out of the list held under PDF_DECODER_LIST_ATTRIBUTE, when
			// that list exists, before it is disposed.
			List<DigiPdfDecoder> decoders = (List<DigiPdfDecoder>) session.getAttribute(WebUtils.PDF_DECODER_LIST_ATTRIBUTE);
			if (decoders != null) {
				decoders.remove(decoder);
			}
		}
		// Disposal runs outside the session lock; a failure is only logged, so the request still
		// succeeds.
		try {
			decoder.dispose();
		} catch (Exception e) {
			logger.warn("Failed to dispose pdf decoder " + decoder.getFileName(), e);
		}
	}
}
