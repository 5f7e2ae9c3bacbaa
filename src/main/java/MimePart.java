/*
 * Reads the header block of a mail's lines, from the first line up to the first empty line,
 * joining folded lines as it goes. It records the content type, the charset and the transfer
 * encoding. For a multipart type it also records the index of every later line that starts with
 * "--" plus the boundary, which marks where the parts lie in the shared lines Vector.
 */
import java.util.Vector;

public final class MimePart {
	private Vector lines;

	/**
	 * Indexes into lines of each boundary line, the closing one included, since lines are matched
	 * by prefix.
	 */
	private Vector boundaryOffsets;

	public String encoding;

	public String charset;

	private String contentType;

	public MimePart(MailMessage mail) {
		parse(mail.lines, 0, mail.lines.size());
	}

	private void parse(final Vector lines, int index, final int end) {
		this.lines = lines;
		String line = getLine(index);
		// The loop ends at the first empty line, or when the lines run out, because the fallback
		// below sets line to empty.
		while (!line.equals("")) {
			index++;
			String nextLine;
			// folded header lines start with whitespace
			for (; index < end && ((nextLine = getLine(index)).startsWith(" ") || nextLine.startsWith("\t")); index++) {
				line = new StringBuffer(String.valueOf(line)).append(nextLine).toString();
			}
			final String header = MailMessage.getHeaderName(line)
					.toLowerCase();
			if (header.equals("content-type")) {
				final String[] params = MailMessage.split(MailMessage
						.getHeaderValue(line), ';');
				contentType = params[0].toLowerCase();
				// The charset comes from the second parameter: "text/plain; charset=\"UTF-8\""
				// gives utf-8 after lowercasing and stripping the name and quotes.
				if (params.length > 1 && params[1].indexOf("charset=") > -1) {
					charset = params[1].toLowerCase();
					charset = StringUtils.replace(charset, "charset=", "");
					charset = StringUtils.replace(charset, "\"", "");
				}
				for (int p = 1; p < params.length; p++) {
					if (contentType.startsWith("multipart/") && getParamName(params[p]).toLowerCase().equals("boundary")) {
						// boundary=abc becomes "--abc"; the scan starts after the current header
						// and records every line with that prefix, so "--abc--" counts too.
						final String boundary = new StringBuffer("--").append(getParamValue(params[p])).toString();
						boundaryOffsets = new Vector();
						for (int bl = index; bl < end; bl++) {
							if (getLine(bl).startsWith(boundary)) {
								boundaryOffsets
										.addElement(new Integer(bl));
							}
						}
					} else if (getParamName(params[p]).toLowerCase().equals("name")) {
						getParamValue(params[p]);
					}
				}
			} else if (header.equals("content-transfer-encoding")) {
				encoding = MailMessage.getHeaderValue(line);
			}
            if (index < end) {
                line = getLine(index);
            } else {
				line = "";
			}
		}
	}

	private String getLine(int i) {
		return (String) lines.elementAt(i);
	}

	private static String getParamName(String nameAndValue) {
		int pos;
		// A bare parameter, or the empty one after a trailing ';', has no name: "" matches none.
		if ((pos = nameAndValue.indexOf('=')) == -1) {
			return "";
		}
		return nameAndValue.substring(0, pos);
	}

	private static String getParamValue(String nameAndValue) {
		int pos;
		String value;
		if ((pos = nameAndValue.indexOf('=')) == -1) {
			value = nameAndValue;
		} else {
			value = nameAndValue.substring(pos + 1);
		}
		// Quotes are stripped only when the trimmed value is longer than one character and starts
		// and ends with '"', so "\"x\"" gives x while a lone quote stays.
		value = value.trim();
		if (value.length() > 1 && value.charAt(0) == '"'
				&& value.charAt(value.length() - 1) == '"') {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}
}
