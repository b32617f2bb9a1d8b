package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class Warning extends SipHeader
{

	/**
	 * Either a space or a tab ends the warn-code and warn-agent tokens.
	 */
	static final char[] SPACE_TAB =
	{ ' ', '\t' };
	/**
	 * -1 marks a code that was never set; parse() only accepts values from 0 to 999.
	 */
	int code = -1;

	/**
	 * agent - host or full host:port
	 */
	String agent;

	/**
	 * text of warning
	 */
	String text;

	/**
	 * Empty constructor.
	 */
	public Warning()
	{
		super("Warning");
	}

	/**
	 * Constructs Warning object.
	 * 
	 * @param code
	 *            response code from standartized list
	 * @param agent
	 *            name or address of entity adding this header
	 * @param text
	 *            diagnostic message
	 */
	public Warning(int code, String agent, String text)
	{
		super("Warning");
		this.code = code;
		this.agent = agent;
		this.text = text;
		// Leaves the header locked, the same state in which parse() leaves a header.
		lock();
	}

	public Warning(String from) throws SipException
	{
		super("Warning");
		parse(this, new ParseState(from));
		// parse() ends with lock(); clearing readOnly afterwards keeps this instance open to the
		// setters. On an empty value parse() returns null and the fields keep their defaults.
		readOnly = false;
	}

	public int getCode()
	{
		return code;
	}

	public String getAgent()
	{
		return agent;
	}

	public String getText()
	{
		return text;
	}

	public void setCode(int code) throws SipException
	{
		change();
		this.code = code;
	}

	public void setAgent(String agent) throws SipException
	{
		change();
		this.agent = agent;
	}

	public void setText(String text) throws SipException
	{
		change();
		this.text = text;
	}

	public static Warning parse(String source) throws SipException
	{
		return parse(new ParseState(source));
	}

	public static Warning parse(ParseState state) throws SipException
	{
		return parse(new Warning(), state);
	}

	/**
	 * Fills hdr in place and returns it. Returns null when nothing follows the header name. Only
	 * the first warning-value is read; the state is left after the trailing spaces.
	 */
	public static Warning parse(Warning hdr, ParseState state)
			throws SipException
	{
		int k;
		// "Warning" HCOLON warning-value *(COMMA warning-value)
		// warning-value = warn-code SP warn-agent SP warn-text

		// "Warning" ...
		state.skipHeader("Warning");

		// skip spaces
		state.skipSpaces();

		// Expected some objects...
		if (state.isEOL()) return null;

		// warn-code
		k = state.indexFirstOf(SPACE_TAB); // SP
		if (k == -1) throw new SipException("'Warning' can't find space after digit code, "
				+ state.toDebugString());
		String s = state.substring(state.pos, k).trim();
		state.pos = k + 1;
		try
		{
			hdr.code = Integer.parseInt(s);
		}
		catch (NumberFormatException ex)
		{
			throw new SipException("'warning' expected number, "
					+ state.toDebugString());
		}
		// For example, "399" is accepted and "1000" is rejected.
		if (hdr.code < 0 || hdr.code > 999) throw new SipException(
				"warning code must be in range 0..999, not: " + hdr.code);
		// Moves back onto the separator so that skipSpaces() consumes it along with any extra
		// blanks.
		state.pos = k;
		// skip one SP space
		state.skipSpaces();

		// warn-agent
		k = state.indexFirstOf(SPACE_TAB); // SP
		if (k == -1) throw new SipException("'warning' no SP after code,"
				+ state.toDebugString());
		// The agent is kept verbatim up to the next blank, for example "example.com:5060".
		hdr.agent = state.substring(state.pos, k);
		// skip SP
		state.pos = k + 1;
		// skip SP spaces
		state.skipSpaces();

		// '"'
		if (state.isChar('"') == false) throw new SipException(
				"'warning' can't find the first \", " + state.toDebugString());

		// '"'
		k = state.pos + 1;
		// Finds a closing quote that no backslash escapes. The text between the quotes
		// is stored raw, so escapes such as \" keep their backslash.
		while (true)
		{
			// skip first quote and escaped qoutes
			k = state.indexOf('"', k);
			if (k == -1) throw new SipException(
					"'warning' can't find the second \", "
							+ state.toDebugString());
			// an even run of backslashes escapes none, the quote closes the text
			int slashes = 0;
			while (k - 1 - slashes > state.pos && state.charAt(k - 1 - slashes) == '\\') ++slashes;
			if (slashes % 2 == 0) break;
			k++;
		}
		hdr.text = state.substring(state.pos + 1, k);

		state.pos = k + 1;
		// skip spaces
		state.skipSpaces();

		hdr.lock();
		return hdr;
	}

	/**
	 * The text is written back between quotes exactly as stored, which matches parse() keeping
	 * escapes raw.
	 */
	public String generateBody()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Integer.toString(code));
		sb.append(' ');
		sb.append(agent);
		sb.append(' ');
		sb.append('"');
		sb.append(text);
		sb.append('"');
		return sb.toString();
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof Warning)) return false;
		Warning whdr = (Warning) o;
		if (code != whdr.code) return false;
		if (agent == null ? whdr.agent != null : !agent.equals(whdr.agent)) return false;
		if (text == null ? whdr.text != null : !text.equals(whdr.text)) return false;
		return true;
	}

	public int hashCode()
	{
		int hash = code;
		hash = 29 * hash + (agent != null ? agent.hashCode() : 0);
		hash = 29 * hash + (text != null ? text.hashCode() : 0);
		return hash;
	}
}
