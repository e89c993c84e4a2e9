/*
 * Converts between domain objects, JSON objects and DTOs. toJson maps stored document fields to
 * DocumentFieldJson, toDto maps received fields to DocumentFieldActionDto, and the two
 * fillConfigData overloads merge partial JSON settings into mutable config objects.
 */
package com.tallara.online.api.internal.json;

import com.tallara.online.domain.DocumentField;
import com.tallara.online.domain.InitialsConfig;
import com.tallara.online.domain.SignatureConfig;
import com.tallara.online.dto.DocumentFieldActionDto;
import com.tallara.online.utils.DocumentUtils;

import java.util.ArrayList;
import java.util.List;

public final class JsonConverter {

	private JsonConverter() {
		// Disallow instantiation of utility class
	}

	/**
	 * The list must not be null and every field must have a role, since getRole().getName() is
	 * called on each one; output order follows input order.
	 */
	public static List<DocumentFieldJson> toJson(List<DocumentField> fields) {
		List<DocumentFieldJson> jsonFields = new ArrayList<DocumentFieldJson>();
		for (DocumentField field : fields) {
			DocumentFieldJson json = new DocumentFieldJson(
					field.getExternalId(),
					field.getPage(),
					DocumentUtils.convertToArray(field.getRectangle()),
					field.getRole().getName(),
					field.getType(),
					field.getContent(),
					field.getLabel(), field.getIsRequired());

			jsonFields.add(json);
		}
		return jsonFields;
	}

	/**
	 * A null list gives an empty mutable list rather than null, so callers can iterate the result
	 * without a check.
	 */
	public static List<DocumentFieldActionDto> toDto(
			List<DocumentFieldJson> fieldJsonList) {

		List<DocumentFieldActionDto> fieldDtoList = new ArrayList<DocumentFieldActionDto>();
		if (fieldJsonList == null) {
			return fieldDtoList;
		}
		for (DocumentFieldJson fieldJson : fieldJsonList) {
			// Copies the action taken from the JSON, which toJson-built objects never carry, so in
			// practice only client-sent fields supply it.
			DocumentFieldActionDto field = new DocumentFieldActionDto(fieldJson.getId(),
					fieldJson.getPage(), fieldJson.getRectangle(),
					fieldJson.getRole(), fieldJson.getType(),
					fieldJson.getAction(), fieldJson.getContent(), fieldJson.getLabel(),
					fieldJson.isRequired());
			fieldDtoList.add(field);
		}
		return fieldDtoList;
	}
	
	/**
	 * Merge rule: a null JSON property keeps the config's current value; for draw and upload an
	 * empty value clears it. For example, draw null leaves drawCoors as it is, draw "" sets it to
	 * null, and draw "abc" sets it to "abc".
	 */
	public static void fillConfigData(InitialsConfigJson json, InitialsConfig config) {
		if (null != json.getText()) {
			config.setText(json.getText());
		}
		if (null != json.getFontIndex()) {
			config.setFontIndex(json.getFontIndex());
		}
		if (null != json.getTextColorIndex()) {
			config.setTextColorIndex(json.getTextColorIndex());
		}
		if (null != json.getDrawColorIndex()) {
			config.setDrawColorIndex(json.getDrawColorIndex());
		}
		if (null != json.getDraw()) {
			config.setDrawCoors(json.getDraw().length() != 0 ? json.getDraw() : null);
		}
		if (null != json.getUpload()) {
			// Checks the array length, so a zero-length byte array clears the upload, just as an
			// empty draw string clears the drawing.
			config.setUploadImage(json.getUpload().length != 0 ? json.getUpload() : null);
		}
		if (null != json.getLastUsedSignature()) {
			config.setLastUsedSignature(json.getLastUsedSignature());
		}
	}
	
	/**
	 * Same merge rules as the InitialsConfig overload, applied to signature settings; the two
	 * bodies must be kept in step by hand.
	 */
	public static void fillConfigData(SignatureConfigJson json, SignatureConfig config) {
		if (null != json.getText()) {
			config.setText(json.getText());
		}
		if (null != json.getFontIndex()) {
			config.setFontIndex(json.getFontIndex());
		}
		if (null != json.getTextColorIndex()) {
			config.setTextColorIndex(json.getTextColorIndex());
		}
		if (null != json.getDrawColorIndex()) {
			config.setDrawColorIndex(json.getDrawColorIndex());
		}
		if (null != json.getDraw()) {
			config.setDrawCoors(json.getDraw().length() != 0 ? json.getDraw() : null);
		}
		if (null != json.getUpload()) {
			config.setUploadImage(json.getUpload().length != 0 ? json.getUpload() : null);
		}
		if (null != json.getLastUsedSignature()) {
			config.setLastUsedSignature(json.getLastUsedSignature());
		}
	}
	
}
