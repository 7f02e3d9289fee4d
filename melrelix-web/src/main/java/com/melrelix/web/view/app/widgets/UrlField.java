/*
 * A text field for URL input. Its accessors parse the text as a URI or a URL and return null when
 * parsing fails, and it has two nested validators for forms. URI text goes through
 * NetUtils.encodeBraces before parsing and decodeBraces for display, so braces can appear in the
 * text. URLValidator can also open a connection to check that the address responds.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Localise;
import com.melrelix.core.NetUtils;
import com.melrelix.core.StringUtils;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.TextField;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public class UrlField extends TextField {
	public UrlField() {
		this(null);
	}
	
	public UrlField(String caption) {
		if (caption != null)
			setCaption(caption);
	}
	
	/**
	 * Returns null instead of throwing when the encoded text is not a valid URI.
	 */
	public URI getURI() {
		try {
			return new URI(NetUtils.encodeBraces(getValue()));
		} catch (URISyntaxException e) {
			//	TODO Destroy form if value not valid?
			return null;
		}
	}
	
	public URL getURL() {
		try {
			return new URL(getValue());
		} catch (MalformedURLException e) {
			//	TODO Destroy form if value not valid?
			return null;
		}
	}
	
	/**
	 * The reverse of getURI: the URI's braces are decoded before the text is shown.
	 */
	public void setValue(URI value) {
		setValue(NetUtils.decodeBraces(value.toString()));
	}
	
	public void setValue(URL url) {
		setValue(url.toString());
	}
	
	public static class URIValidator implements Validator {
		public URIValidator() {
			
		}
		
		@Override
		public void validate(Object value) throws InvalidValueException {
			// Null or empty values pass, so whether a value is required is left to other
			// validators.
			if (StringUtils.isNullOrEmpty(value))
				return;
			
			try {
				new URI(NetUtils.encodeBraces(value.toString()));
			} catch (URISyntaxException e) {
				throw new Validator.InvalidValueException(Localise.format("Invalid URL: %s", e.getMessage()));
			}
		}	
	}
	
	public static class URLValidator implements Validator {
		private boolean validateExistence;
		
		public URLValidator(boolean validateExistence) {
			setValidateExistence(validateExistence);
		}

		public void setValidateExistence(boolean validateExistence) {
			this.validateExistence = validateExistence;
		}
		
		@Override
		public void validate(Object value) throws InvalidValueException {
			if (StringUtils.isNullOrEmpty(value))
				return;

			URL url;
			try {
				url = new URL((String) value);
			} catch (MalformedURLException e) {
				throw new Validator.InvalidValueException(Localise.format("Invalid URL: %s", e.getMessage()));
			}
			
			// With the existence check on, validation does network I/O synchronously. An HTTP
			// status of 400 or higher fails; a non-HTTP connection passes once it connects.
			if (validateExistence) {
				URLConnection connection;
				try {
					connection = url.openConnection();
					connection.connect();
					if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
						throw new Validator.InvalidValueException(Localise.format("URL does not exist"));
					}
				} catch (IllegalArgumentException e) {
					// An IllegalArgumentException from opening or connecting is reported with its
					// own message, not the localised one.
					throw new Validator.InvalidValueException(e.getMessage());
				} catch (IOException e) {
					throw new Validator.InvalidValueException(Localise.format("Could not open URL: %s", e.getMessage()));
				}
			}
		}	
	}
}
