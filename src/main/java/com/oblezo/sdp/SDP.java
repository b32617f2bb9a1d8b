package com.oblezo.sdp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SDP Session Description 
 *<pre>
 * A session description consists of a number of lines of text of the form:
 * 
 * = CR LF

 *The parens are meta symbols used for grouping and square brackets denote
 *optional items. If optional items are not present, then the associated
 *delimiters must not be included. 

 *The <type> fields should be "case significant" unless otherwise noted
 *(strings are case-sensitive). For all fields used by the Session Announcement Protocol
 *<tt>v</tt>, <tt>o</tt>, <tt>s</tt>, <tt>t</tt>, <tt>m</tt>, an empty
 *string ("") is not allowed as a value. In other words, there must be at least one
 *character of data to the right of the equals sign.
 *
 * <tt>v</tt>	protocol version
 * <tt>k</tt>	encryption key
 * 
 * <tt>o</tt>	owner/creator and session identifier
 * <tt>a</tt>	zero or more session attribute lines
 * <tt>s</tt>	session name
 * <tt>m</tt>	media name and transport address

 * <tt>i</tt>	session information: optional
 * 
 * <tt>u</tt>	URI of description: optional
 * <tt>e</tt>	e-mail address: optional
 * <tt>p</tt>	phone number: optional

 * <tt>c</tt>	connection information: optional
 * <tt>b</tt>	zero or more bandwidth information lines: optional
 * 
 * <tt>t</tt>	time the session is active
 *
 * <tt>r</tt>	zero or more repeat times: optional
 * 
 * <tt>z</tt>	time zone adjustments: optional
 
</pre>
 */

public class SDP implements Cloneable
{
    private static final Logger log = LoggerFactory.getLogger("SDP");

	static final String CRLF = "\r\n";
	//--------------------------------------------------------------------------
	// Fields 
	//--------------------------------------------------------------------------
    int                         protocolVersion = -1;
    Origin                      origin;
    String                      sessionName;
    String                      sessionInfo;
    String                      urlDescription;
    String                      eMailAddress;
    String                      phoneNumber;
    ConnectionInfo              connectionInfo;
    ArrayList<Bandwidth>        bandwidthList = new ArrayList<Bandwidth>();
  	ArrayList<TimeDescription>  timeDescList = new ArrayList<TimeDescription>();
    TimeZoneAdjustment          timeZoneAdjustment;
    EncryptionKey               encryptionKey;
    ArrayList<Attribute>        attributesList = new ArrayList<Attribute>();
    ArrayList<MediaDescription> mediaDescList = new ArrayList<MediaDescription>();

	//--------------------------------------------------------------------------
	// Print and scanners.
	//--------------------------------------------------------------------------

    /** clone - implements cloneable interface */
    public Object clone()
    {
        try {
            // super.clone() copies references only, so every mutable member is replaced below.
            // Strings are immutable and stay shared.
            SDP sdp = (SDP)super.clone();
            if (origin != null) {
                sdp.origin = (Origin)origin.clone();
            }
            if (connectionInfo != null) {
                sdp.connectionInfo = (ConnectionInfo)connectionInfo.clone();
            }
            // The list is cloned first so it has the right size. Each slot is then overwritten
            // with a clone of its element, so the copy's lists hold no element objects of this
            // one.
            sdp.bandwidthList  = (ArrayList<Bandwidth>)bandwidthList.clone();
            for (int i=0; i<bandwidthList.size(); i++) {
                sdp.bandwidthList.set(i, (Bandwidth)bandwidthList.get(i).clone());
            }
			sdp.timeDescList = (ArrayList<TimeDescription>)timeDescList.clone();
            for (int i=0; i<timeDescList.size(); i++) {
                sdp.timeDescList.set(i, (TimeDescription)timeDescList.get(i).clone());
            }
            if (timeZoneAdjustment != null) {
                sdp.timeZoneAdjustment = (TimeZoneAdjustment)timeZoneAdjustment.clone();
            }
            if (encryptionKey != null) {
                sdp.encryptionKey = (EncryptionKey)encryptionKey.clone();
            }
            sdp.attributesList = (ArrayList<Attribute>)attributesList.clone();
            for (int i=0; i<attributesList.size(); i++) {
                sdp.attributesList.set(i, (Attribute)attributesList.get(i).clone());
            }
            sdp.mediaDescList  = (ArrayList<MediaDescription>)mediaDescList.clone();
            for (int i=0; i<mediaDescList.size(); i++) {
                sdp.mediaDescList.set(i, (MediaDescription)mediaDescList.get(i).clone());
            }
            return sdp;
        }
        catch (CloneNotSupportedException e) {
            // Cannot occur, since SDP implements Cloneable.
            throw new InternalError(e.toString());
        }
    }

	//--------------------------------------------------------------------------
    /**
	 *Check if the object represents a valid SDP SessionDescription
     *@exception SDPException - if the object is not a valid session description.
     */
    public void check() throws SDPException
    {
        Bandwidth bandwidth;
        TimeDescription timeDescription;
        Attribute attribute;
        MediaDescription mediaDescription;
        int n;

        // Only a missing version, or a missing session c= with no media descriptions, is an error.
        // Missing o=, s= and t= are only logged and do not stop read() or write().
        if (protocolVersion == -1) {
            throw new SDPException("SDP: mandatory field: protocolVersion isn't defined");
        }
        if (origin == null) {
            log.warn("*SDP* mandatory field origin (o=...) isn't defined");
        }
        else {
            origin.check();
        }
        if (sessionName == null) {
            log.warn("*SDP* mandatory field session name (s=...) isn't defined");
        }
        if (connectionInfo == null) {
            // A session without c= passes only if at least one m= exists.
            if (getMediaDescriptionNumber() == 0) {
                throw new SDPException("SDP: session connection info is not defined, and no media descriptions !");
            }
        }
        else {
            connectionInfo.check();
        }
        n = getBandwidthNumber();
        for (int i=0; i<n; i++) {
            bandwidth = getBandwidth(i);
            bandwidth.check();
        }

        if (timeDescList.size() == 0) {
            log.warn("*SDP* mandatory field: time description (t=...) isn't defined");
        }
        else {
            n = getTimeDescriptionNumber();
            for (int i=0; i<n; i++) {
                timeDescription = getTimeDescription(i);
                timeDescription.check();
            }
        }

        if (timeZoneAdjustment != null) {
            timeZoneAdjustment.check();
        }
        if (encryptionKey != null) {
            encryptionKey.check();
        }

        n = getAttributesNumber();
        for (int i=0; i<n; i++) {
            attribute = getAttribute(i);
            attribute.check();
        }

        n = getMediaDescriptionNumber();
        for (int i=0; i<n; i++) {
            mediaDescription = getMediaDescription(i);
            mediaDescription.check();
        }
    }

	
	//--------------------------------------------------------------------------
    /** clear() - clear internal members */
    public void clear() throws SDPException
    {
        // -1 marks the version as unset, which check() and getProtocolVersion() reject.
        protocolVersion = -1;
        origin = null;
        sessionName = null;
        sessionInfo = null;
        urlDescription = null;
        eMailAddress = null;
        phoneNumber = null;
        connectionInfo = null;

        bandwidthList.clear();
        timeDescList.clear();
        timeZoneAdjustment = null;
        encryptionKey = null;

        attributesList.clear();
        mediaDescList.clear();
    }

	//--------------------------------------------------------------------------
    /** clearMediaDescriptions() - clear all media descriptions */
    public void clearMediaDescriptions()
    {
        // Session-level fields stay. Without a session c=, check() then fails.
        mediaDescList.clear();
    }

	//--------------------------------------------------------------------------
    /**
     * read() - read and scan from a stream.
     * @param stream - inputStream.
     * @exception SDPException - failed scaning ot check.
     */
    public void read(InputStream stream) throws SDPException
    {
        // Cleared first so old fields don't mix with parsed ones. If scan or check throws, the
        // fields hold whatever was parsed before the failure.
        clear();
        scan(stream);
        check();
    }

	//--------------------------------------------------------------------------
    /**
     * write() - check and print to a stream.
     * @param stream - outputStream.
     * @exception SDPException - failed check.
     */
    public void write(OutputStream stream) throws SDPException
    {
        // Checking first means an invalid object writes nothing to the stream.
        check();
        print(stream);
    }

	//--------------------------------------------------------------------------
    /**
     * read() - scan from a byte array.
     * @param bytes - input bytes.
     * @exception SDPException - scaning error.
     */
    public void read(byte[] bytes) throws SDPException
    {
        // The bytes are decoded with the platform default charset, the same one print() encodes
        // with.
        read(new ByteArrayInputStream(bytes));
    }

	//--------------------------------------------------------------------------
    /**
     * write() - check and print to a byte array.
     * @retuen a byte array representing the object value.
     * @exception SDPException - failed check.
     */
    public byte[] write() throws SDPException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        write(baos);
        return baos.toByteArray();
    }

    //--------------------------------------------------------------------------
    /**
     * scan() - scan from a stream.
     * @param stream - input stream.
     * @exception SDPException - failed scaning ot check.
     */
    public void scan(InputStream stream) throws SDPException
    {
    	// Appends to the current content without clearing it. On an object that already has v=,
    	// o=, s= or c= set, this fails at the duplicate line; read() clears first. Input is
    	// decoded with the platform default charset.
    	BufferedReader br;
        Origin o;
        Attribute a;
        Bandwidth b;
        MediaDescription m;
        ConnectionInfo c;
        MediaAnnouncement ma;
        char ch;
        String value;     // line value
        String line = null;
        boolean datafetched = false;

        // Open the stream reader
		br = new BufferedReader(
   			 new InputStreamReader(stream),8192);
		// Ends on end of input or two blank lines in a row. The m= branch instead returns from
		// inside the loop.
		while (true) 
		{
            try 
			{
                // Skipped when the t= branch has already read one line ahead. That line is in line
                // and must be processed here, not overwritten.
                if (datafetched == false)
				{		
                    line = br.readLine();
                    // Only one blank or "\0" line is skipped. Two in a row end the description:
                    // with "v=0", "", "", "s=x" the scan stops after v=0, so s=x is never read and
                    // check() later warns that the session name is missing.
                    if (line != null && (line.length() == 0 || line.equals("\0"))) {
                        line = br.readLine();		// read again		
                    }
				}
				// Reset before dispatch so the next pass reads fresh input, unless the t= branch
				// sets it again.
				datafetched = false;
				if (line == null || line.length() == 0 || line.equals("\0")) {
					break;
				}
            }
            catch (IOException e) {
                throw new SDPException("i/o exception:" + e);
            }	
			// Each line must be its type character followed by '='. This is the only format check
			// before dispatch.
			if (line.length() < 2 || line.charAt(1) != '=') {
                throw new SDPException("The 2nd character isn't '=', in line:" + line);
			}
			// The value is everything after "x=", trimmed, so "s= Talk " gives "Talk". A line of
			// just "s=" gives an empty value.
			value = line.substring(2).trim();
			ch = line.charAt(0);
			switch (ch) 
			{
					//------------------------------
				case 'v':					
					// v, o, s and session-level c may appear only once. i, u, e, p, z and k
					// replace any earlier value, so the last one wins.
					if (protocolVersion != -1) {
                        throw new SDPException("Encounter the 2nd 'v=...', in line:"+line);
                    }					
					try {
						setProtocolVersion(Integer.parseInt(value));
					}
					catch (NumberFormatException e) {
						throw new SDPException("'v=...' wrong number format");
					}	
		    		break;

					//------------------------------
				case 'o':		
					if (origin != null) {
                        throw new SDPException("Encounter the 2nd 'o=...', in line:"+line);
                    }
					o = new Origin();				
                    o.scan(value);
                    setOrigin(o);
					break;

					//------------------------------
				case 's':		
					if (sessionName != null) {
                        throw new SDPException("Encounter the 2nd 's=...', in line:"+line);
                    }
					setSessionName(value);
					break;

					//------------------------------
				case 'i': 
					setSessionInfo(value);
					break;

					//------------------------------
				case 'u': 
					setUrlDescription(value.trim());
					break;

					//------------------------------
				case 'e': 
					setEMailAddress(value);
					break;

					//------------------------------
				case 'p':
					setPhoneNumber(value);
					break;

					//------------------------------
				case 'c':
					if (getConnectionInfo() != null) {
                        throw new SDPException("Encounter the 2nd 'c=...', in line:"+line);
                    }
					c = new ConnectionInfo();
					c.scan(value);
					setConnectionInfo(c);
					break;

					//------------------------------
				case 'b':
					b = new Bandwidth();
					b.scan(value);
					addBandwidth(b);
					break;

					//------------------------------
				case 't':					
					TimeDescription t = new TimeDescription();
					t.scan(value);
                    // check for repeat times "r=..."
					while (true) 
					{
						try 
						{
							line = br.readLine();
							if (line != null && (line.length() == 0 || line.equals("\0"))) {
								line = br.readLine();		// read again		
							}
						}
						catch (IOException e) {
							throw new SDPException("i/o exception:" + e);
						}					
						if (line == null || line.length() == 0 || line.charAt(0) != 'r') {
							// The line that ended the run of r= lines belongs to the outer loop,
							// so it is handed back through datafetched instead of being lost. For
							// "t=0 0", "r=…", "a=x", the a=x line is read here and processed by
							// the next outer pass. A null or empty line here makes the outer loop
							// stop.
							datafetched = true;		// there is data already fetched
	                        break;
	                    }
						if (line.length() < 2 || line.charAt(1) != '=') {
                            throw new SDPException("The 2nd character isn't '=', in line:" + line);
						}				
						value = line.substring(2).trim();
						RepeatTime r = new RepeatTime();	
						r.scan(value);
						t.addRepeatTime(r);
					}
					addTimeDescription(t);
					break;

					//------------------------------
				case 'z':					
					TimeZoneAdjustment z = new TimeZoneAdjustment();
					z.scan(value);
					setTimeZoneAdjustment(z);
					break;

					//------------------------------
				case 'k':
					EncryptionKey k = new EncryptionKey();
					k.scan(value);
					setEncryptionKey(k);
					break;

					//------------------------------
				case 'a':	
					a = new Attribute();	
					a.scan(value);
					addAttribute(a);
					break;
 
					//------------------------------
				case 'm':
					// Once the first m= line is seen, every remaining line belongs to a media
					// description. Session-level types such as t= or v= after it are rejected by
					// the inner default case. The loop repeats while the inner loop stopped on
					// another m= line, whose value is already extracted.
					while (line != null && line.length() != 0 && !line.equals("\0")) 
					{
						m = new MediaDescription();
						ma = new MediaAnnouncement();
						ma.scan(value);
						m.setMediaAnnouncement(ma);

						// check for all other subfields of mediaDecription
						while (true) 
						{
							try 
							{
								line = br.readLine();
								if (line != null && (line.length() == 0 || line.equals("\0"))) {
									line = br.readLine();		// read again		
								}
							}
							catch (IOException e) {
								throw new SDPException("i/o exception:" + e);
							}					
							if (line == null || line.length() == 0 || line.equals("\0")) {
                                break;    // end of the file, end of the description
                            }
							if (line.length() < 2 || line.charAt(1) != '=') {
                                throw new SDPException("The 2nd character isn't '=', in line:" + line);
							}				
							value = line.substring(2).trim();
							ch = line.charAt(0);
							// line and value now hold the next m= line. Leaving without reading
							// further lets the enclosing while start the next description from
							// them.
							if (ch == 'm') {
                                break;      // new mediadescription exists, leave this one
                            }
							switch (ch)
							{
								case 'i':
									m.setMediaInfo(value);
									break;

								case 'c':
									// Within one media description a second c= is an error, while
									// a repeated i= or k= replaces the earlier one.
									if (m.getConnectionInfo() != null) {
                                        throw new SDPException("Encounter the 2nd for the media description 'c=...', in line:"+line);
                                    }
									c = new ConnectionInfo();
									c.scan(value);
									m.setConnectionInfo(c);
									break;

								case 'b':
									b = new Bandwidth();
									b.scan(value);
									m.addBandwidth(b);
									break;

								case 'k':
									k = new EncryptionKey();
									k.scan(value);
									m.setEncryptionKey(k);
									break;

								case 'a':
									a = new Attribute();
									a.scan(value);
									m.addAttribute(a);
									break;

								default:
                                    throw new SDPException("Meida description: illegal line type in line:" + line);
							}	
						}
						// add the finished mediaDescription
						addMediaDescription(m);
					}

					// media descriptions end the session description
					try 
				  	{
						br.close();
					}
					catch (IOException e) {
						throw new SDPException("close error: " + e);
					}
					// Returns without reaching the close at the end of the method. The reader was
					// already closed just above, which also closes the caller's stream.
					return;

					//------------------------------
				default:
                    throw new SDPException("Session description: illegal line type, line:" + line);
			}
		}

		//close the stream
		try 
	  	{
			// Closing the BufferedReader closes the stream passed in, so nothing more can be read
			// from it after scan. When an SDPException is thrown mid-scan, the reader is left
			// open.
			br.close();
		}
		catch (IOException e) {
			throw new SDPException("closing error: " + e);
		}
    }

    //--------------------------------------------------------------------------
    /**
     * print() - print content to a stream.
     * @param stream - outputStream.
     * @exception SDPException - failed printing.
     */
    public void  print(OutputStream stream) throws SDPException
    {
    	// print does not call check(), so an object without a version prints "v=-1". Output uses
    	// the platform default charset. Lines always come out in a fixed order, whatever the input
    	// order: v o s i u e p c b t r z k a, then each m= with its i c b k a.
    	PrintWriter pw = new PrintWriter(stream);

        pw.print("v="+protocolVersion+CRLF);
        if (origin != null) {
            pw.print("o="+origin.toString()+CRLF);
        }
        if (sessionName != null) {
            pw.print("s="+sessionName+CRLF);
        }
        if (sessionInfo != null) {
            pw.print("i="+sessionInfo+CRLF);
        }
        if (urlDescription != null) {
            pw.print("u="+urlDescription+CRLF);
        }
        if (eMailAddress != null) {
            pw.print("e="+eMailAddress+CRLF);
        }
        if (phoneNumber != null) {
            pw.print("p="+phoneNumber+CRLF);
        }
        if (connectionInfo != null) {
            pw.print("c="+connectionInfo.toString()+CRLF);
        }

        int n = getBandwidthNumber();
        for (int i=0; i<n; i++) {
       		pw.print("b="+getBandwidth(i).toString()+CRLF);
        }

        n = getTimeDescriptionNumber();
        for (int i=0; i<n; i++) {
       		TimeDescription t = getTimeDescription(i);
       		// Each t= is followed directly by its own r= lines, matching how scan groups them.
       		pw.print("t="+t.toString()+CRLF);
       		int nn = t.getRepeatTimeNumber();
            for (int j=0; j<nn; j++) {
           		pw.print("r="+t.getRepeatTime(j).toString()+CRLF);
            }
        }
        if (timeZoneAdjustment != null) {
            pw.print("z="+timeZoneAdjustment.toString()+CRLF);
        }

        if (encryptionKey != null) {
            pw.print("k="+encryptionKey.toString()+CRLF);
        }

        n = getAttributesNumber();
        for (int i=0; i<n; i++) {
       		pw.print("a="+getAttribute(i).toString()+CRLF);
        }

        n = getMediaDescriptionNumber();
        for (int i=0; i<n; i++) {
       		MediaDescription m = getMediaDescription(i);
       		pw.print("m="+m.getMediaAnnouncement().toString()+CRLF);
            String s = m.getMediaInfo();
            if (s != null) {
                pw.print("i="+s+CRLF);
            }
            ConnectionInfo c = m.getConnectionInfo();
            if (c != null) {
                pw.print("c="+c.toString()+CRLF);
            }
            int nn = m.getBandwidthNumber();
            for (int j=0; j<nn; j++) {
           		pw.print("b="+m.getBandwidth(j).toString()+CRLF);
            }
            EncryptionKey k = m.getEncryptionKey();
            if (k != null) {
                pw.print("k="+k.toString()+CRLF);
            }
            nn = m.getAttributesNumber();
            for (int j=0; j<nn; j++) {
           		pw.print("a="+m.getAttribute(j).toString()+CRLF);
            }
        }
		// Closing the PrintWriter flushes it and also closes the caller's stream, so nothing more
		// can be written to it afterwards.
		pw.close();
    }

	//--------------------------------------------------------------------------
    /** toString() - return simple representation of the object. (readable format)
     * @return A string containing the readable value of the information.
     */
    public String toString()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            write(baos);
        }
        catch (SDPException e) {
            // When check() fails, the exception text is returned in place of the description, so
            // toString() never throws SDPException.
            return e.toString();
        }
        return baos.toString();
    }

    //--------------------------------------------------------------------------
	/**
	 * <p>Version (v) - mandatory
	 * <p>Integer. SDP protocol version.
	 * @return protocol version.
     * @exception SDPException - if operation is illegal (the field wasn't initialized)
	 */
    public int getProtocolVersion() throws SDPException
    {
        // -1 means unset. setProtocolVersion rejects negatives, so only the initial value and
        // clear() produce it.
        if (protocolVersion == -1) {
            throw new SDPException("mandatory sdp field: protocolVersion isn't initialized");
        }	
		return protocolVersion;
	}
	
	/**
    *@exception SDPException - if illegal value.
	*/
    public void setProtocolVersion(int protocolVersion) throws SDPException
    {
        // Zero is accepted.
        if (protocolVersion < 0) {
            throw new SDPException("illegal protocolVersion value: negative");
        }
		this.protocolVersion = protocolVersion;
	}

   	//--------------------------------------------------------------------------	
	/**
	 * <p>Origin (o) - mandatory
	 * <p>Contains the originator of the session
	 * <pre>
	 *o=<username> <session id> <version> <network type> <address type> <address>
	 *</pre>
	 * The unique session id: the bare minimum recommended convention for the choice of
	 *session id is to use a Network Time Protocol (NTP) time stamp as the session
  	 *id component. We recommend that other components of the origin field define a 
	 *broadcast global IP address as the origin address. 
	 *
  	 * Example: o=xx 2891092738 2891092738 IN IP4 east.example.com  
	 * 			is a session originated by the user "xx" at host east.example.com.
	 *
     * @exception SDPException - if the field wasn't initialized.
     * @return Session's Origin.
	 */
    public Origin getOrigin() throws SDPException
    {
        if (origin == null) {
            throw new SDPException("mandatory sdp field: origin isn't initialized");
        }
		return origin;
	}
   	//--------------------------------------------------------------------------	
    /**
     * @exception SDPException - if illegal origin info.
     */	
	public void setOrigin(Origin origin) throws SDPException
    {
        // A null origin fails here before the field is touched. The only way to unset it is
        // clear().
        origin.check();
		this.origin = origin;
	}
   	//--------------------------------------------------------------------------
	/**
	  * <p>Session Name (s) - mandatory
	  * <p>The textual session name. There must be one and only one SessionName
     * @exception SDPException - if the field wasn't initialized.
      * @return Session's Name.
     */
	public String getSessionName() throws SDPException
    {
        if (sessionName == null) {
            throw new SDPException("mandatory sdp field: sessionName isn't initialized");
        }	
		return sessionName;
	}	
	public void setSessionName(String sessionName)
    {
		this.sessionName = sessionName;
	}
   	//--------------------------------------------------------------------------
	/**
	  * <p>Session Information (i) - optional
	  * <p>The text information related to the session.
      * @return Session's information.
     */
	public String getSessionInfo()
    {
		return sessionInfo;
	}	
	public void setSessionInfo(String sessionInfo)
    {
		this.sessionInfo = sessionInfo;
	}
	public void removeSessionInfo()
    {
		sessionInfo = null;
	}
   	//--------------------------------------------------------------------------
	/**
	  * <p>URI Description - (u)optional
	  * <p>A URI is a pointer to additional information about the session. 
      * @return Session's URI Description.
     */
	public String getUrlDescription()
    {
		return urlDescription;
	}	
	public void setUrlDescription(String urlDescription)
    {
		this.urlDescription = urlDescription;
	}
	public void removeUrlDescription()
    {
		urlDescription = null;
	}
   	//--------------------------------------------------------------------------
	/**
	  * <p>Email Information (e) - optional
	  * <p>This is a text e-mail address for the person responsible for the session.
      * @return Session's e-mail
     */
	public String getEMailAddress()
    {
		return eMailAddress;
	}	
	public void setEMailAddress(String eMailAddress)
    {
		this.eMailAddress = eMailAddress;
	}	
	public void removeEMailAddress()
    {
		eMailAddress = null;
	}
   	//--------------------------------------------------------------------------	
	/**
	  * <p>Phone Number (p) - optional
	  * <p>This is a phone number with country code and subscriber number
	  *  (with or without hyphens) for the person responsible for the session.
      * @return Session's phone number
     */
	public String getPhoneNumber()
    {
		return phoneNumber;
	}	
	public void setPhoneNumber(String phoneNumber)
    {
		this.phoneNumber = phoneNumber;
	}
	public void removePhoneNumber()
    {
		phoneNumber = null;
	}

   	//--------------------------------------------------------------------------	
	/**
	 * <p>Connection data (c) - optional
	 * <p>The connection data contains connection data.
	 * <p>c=IN IP4 224.2.1.1/127/3  --is a multicast destination IP address with a bunch of addresses
	 * <p>c=IN IP4 224.2.1.1/127	--is a multicast destination IP address with a TTL of 127 and 1 address
	 * <p>c=IN IP4 224.2.1.1		--is a multicast destination IP address with a TTL of 1
	 * <p>c=IN IP4 <IP4 Address>    --is a unicast  destination IP address 
	 *
     * @return session's connection info.
     */
	public ConnectionInfo getConnectionInfo()
    {
        return connectionInfo;
    }
    /**
     * @exception SDPException - if illegal connection info
     */
	public void setConnectionInfo(ConnectionInfo connectionInfo) throws SDPException
    {
        // The argument is checked before it is stored, so an invalid value leaves the previous one
        // in place. Passing null fails here; removeConnectionInfo() unsets the field.
        connectionInfo.check();
		this.connectionInfo = connectionInfo;
	}
    public void removeConnectionInfo()
    {
        connectionInfo = null;
    }

   	//--------------------------------------------------------------------------	
	/**
	 * <p>Bandwidth Information (b) - optional
	 * <p>This field allows a bandwidth suggestion to be conveyed about the
	 * <p>proposed media streams. The field is optional but if present shall have the format:
	 * <p>b=<modifier>:<bandwidth-value>
	 *
     * @return bandwidth field.
     */
	public int getBandwidthNumber()
    {
        return bandwidthList.size();
    }
	public Bandwidth getBandwidth(int i)
    {
        return bandwidthList.get(i);
    }
	public void addBandwidth(Bandwidth bandwidth) throws SDPException
    {
        // As with the setters, an element that fails its check is not added.
        bandwidth.check();
		bandwidthList.add(bandwidth);
	}
    public void removeBandwidth(int i)
    {
		bandwidthList.remove(i);
	}
    public void removeAllBandwidth()
    {
		bandwidthList.clear();
	}

   	//--------------------------------------------------------------------------	
	/**
	  * <p>Time description (t) - mandatory (but can be zero)
	  * <p>The time of the session that it is scheduled to be active.
     * @return time description Field
     */
	public int getTimeDescriptionNumber()
    {
        return timeDescList.size();
    }
	public TimeDescription getTimeDescription(int i)
    {
        return timeDescList.get(i);
    }
	public void addTimeDescription(TimeDescription t) throws SDPException
    {
        t.check();
		timeDescList.add(t);
	}
    public void removeTimeDescription(int i)
    {
		timeDescList.remove(i);
	}

	//--------------------------------------------------------------------------	
	/**
	 * <p>Time zone (z) - optional
	 * <p>To schedule a repeated session spanning a change from daylight saving time
	 * <p>to standard time or vice-versa, it is necessary to specify offsets from
	 * <p>the base time. The repeat times should typically be scaled so they
	 * <p>are not specified as an offset from time zones.
	 * <p>z=<adjustment time> <offset> <adjustment time> <offset> ....
	 * 
     * @return TimeZoneAdjustment Field
     */
	public TimeZoneAdjustment getTimeZoneAdjustment()
    {
        return timeZoneAdjustment;
    }
	public void setTimeZoneAdjustment(TimeZoneAdjustment timeZoneAdjustment) throws SDPException
    {
        timeZoneAdjustment.check();
		this.timeZoneAdjustment = timeZoneAdjustment;
	}
    public void removeTimeZoneAdjustment()
    {
		timeZoneAdjustment = null;
	}

	
   	//--------------------------------------------------------------------------	
	/**
	  * <p>Encryption Keys (k) - optional
	  * <p>If transported over a secure and trusted channel, the Session 
	  * <p>Description Protocol may be used to convey encryption keys.
     * @return Session's key
     */
	public EncryptionKey getEncryptionKey()
    {
		return encryptionKey;
	}	
	public void setEncryptionKey(EncryptionKey encryptionKey) throws SDPException
    {
        encryptionKey.check();
		this.encryptionKey = encryptionKey;
	}
	public void removeEncryptionKey()
    {
		encryptionKey = null;
	}
  	//--------------------------------------------------------------------------	
	/**
	 * <p>Attribute (a) - optional
	 * <p>A media description may have any number of attribute ("a=") fields which are media specific. The default format is
	 * <p>a=<attribute>
	 * <p>If the session directory doesn't know how to interpret the attribute it ignores it.
     * @return attribute field.
     */
	public int getAttributesNumber()
    {
        return attributesList.size();
    }
	public Attribute getAttribute(int i)
    {
        return attributesList.get(i);
    }
	public void addAttribute(Attribute attribute) throws SDPException
    {
        attribute.check();
		attributesList.add(attribute);
	}
    public void addAttribute(int i, Attribute attribute) throws SDPException
    {
        attribute.check();
		// i may range from 0 to the current size. Outside that, ArrayList.add throws
		// IndexOutOfBoundsException.
		attributesList.add(i, attribute);
    }
    public void removeAttribute(int i)
    {
		attributesList.remove(i);
	}
    // remove attribute by name.
    public void removeAttribute(String name)
    {
        // The name match ignores case and removes every matching attribute. Removing through the
        // iterator avoids a ConcurrentModificationException.
        Iterator<Attribute> it = attributesList.iterator();
        while (it.hasNext()) {
            Attribute mi = it.next();
            if (mi.getName().equalsIgnoreCase(name)) {
                it.remove();
            }		
        }
	}	
    public void removeAllAttributes()
    {
		attributesList.clear();
	}

	// find first  attribute by name - return index if found, or -1 if not found
	public int findAttribute(String name) throws SDPException
    {
        // Returns only the first match, ignoring case.
        int n = attributesList.size();
        for (int i=0; i<n; i++) {
            Attribute mi = attributesList.get(i);
            if (mi.getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    // add new attribute
    public void addAttribute(String name, String value) throws SDPException
    {
        addAttribute(new Attribute(name, value));
    }

    // Set attribute - remove attribute if exist and add a new attribute
    public void setAttribute(String n, String v) throws SDPException
    {
        // Only the first attribute with that name, ignoring case, is removed. The new one is
        // appended at the end, so its position changes and any later attributes with the same name
        // remain.
        int i = findAttribute(n);
        if (i != -1) {
            removeAttribute(i);
        }
        addAttribute(n,v);
    }



   	//--------------------------------------------------------------------------	
	/**
	  * <p>Media description (m) - optional
	  * <p>A session description may contain a number of media descriptions.  
	  * <p>Each media description starts with an "m=" field and is terminated by either the next "m=" 
	  * <p>field or by the end of the session description
     * @return media description field.
     */
	public int getMediaDescriptionNumber()
    {
        return mediaDescList.size();
    }
	public MediaDescription getMediaDescription(int i)
    {
        return mediaDescList.get(i);
    }
	public void addMediaDescription(MediaDescription md) throws SDPException
    {
        md.check();
		mediaDescList.add(md);
	}
    public void removeMediaDescription(int i)
    {
		mediaDescList.remove(i);
	}

	// find first media description field by mediaType - return index if found, or -1 if not found
	public int findMediaDescription(String mediaType) throws SDPException
    {
        int n = mediaDescList.size();
        for (int i=0; i<n; i++) {
            MediaDescription mi = mediaDescList.get(i);
            // mediaType must not be null. A description whose own media type is null simply does
            // not match.
            if (mediaType.equalsIgnoreCase(mi.getMediaAnnouncement().getMediaType())) {
                return i;
            }
        }
        return -1;
    }

}
