/*
 * Serializable description of a calendar: when it was last updated, its URL and what kind of
 * source it comes from.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Date;

public class CalendarDTO implements Serializable {
	private static final long serialVersionUID = 1L;
	private Date lastUpdate;
	private String url;
	private CalendarSource source;


	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate( Date lastUpdate ) {
		this.lastUpdate = lastUpdate;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl( String url ) {
		this.url = url;
	}

	public CalendarSource getSource() {
		return source;
	}

	public void setSource( CalendarSource source ) {
		this.source = source;
	}

	public enum CalendarSource {
		WEBDAV("webdav"), HOME("home"), ICSFILE("icsfile"), PUBLISHED("published"), UNKNOWN("unknown");
		private final String text;

		private CalendarSource( final String text ) {
			this.text = text;
		}

		@JsonValue
		public String toString() {
			return text;
		}

		/**
		 * Compares each constant's text ignoring case, so "WebDAV" gives WEBDAV; unmatched text
		 * gives UNKNOWN, and so does null, since equalsIgnoreCase returns false for null.
		 */
		@JsonCreator
		public static CalendarSource fromString( String s ) {
			for ( CalendarSource cg : CalendarSource.values() ) {
				if ( cg.text.equalsIgnoreCase( s ) )
					return cg;
			}
			return UNKNOWN;
		}
	}
}
