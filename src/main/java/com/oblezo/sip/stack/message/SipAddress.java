package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * A header whose value is a name-address or addr-spec followed by parameters, as From, To,
 * Contact and the route headers (RFC 3261 §20).
 */
public abstract class SipAddress extends SipHeaderWithParam {
    NameAddress nameAddress;

    protected SipAddress(String name) {
        super(name);
    }

    public NameAddress getNameAddress() {
        return nameAddress;
    }

    public void setNameAddress(NameAddress nameAddress) throws SipException {
        change();
        this.nameAddress = nameAddress;
    }

    /**
     * Fills the stub with the address and the parameters read from the state, and returns it.
     */
    static SipAddress parseAddress(SipAddress stub, ParseState state) throws SipException {
        state.skipSpaces();
        if (state.isEOL()) {
            throw new SipException(stub.getName() + ": empty value");
        }
        stub.nameAddress = NameAddress.parse(state);
        stub.parseParameters(state, false);
        return stub;
    }

    /**
     * Reads one value of an address header: the header name, if the text still has it, then the
     * address; the result is locked.
     */
    static SipAddress parse(SipAddress stub, ParseState state) throws SipException {
        state.skipHeader(stub.getName());
        SipAddress address = parseAddress(stub, state);
        address.lock();
        return address;
    }

    public String generateBody() {
        StringBuilder buffer = new StringBuilder(nameAddress.generateBody());
        writeParameters(buffer);
        return buffer.toString();
    }

    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        SipAddress other = (SipAddress) obj;
        return nameAddress.equals(other.nameAddress) && areParametersEquals(other);
    }

    public int hashCode() {
        return super.hashCode() * 29 + (nameAddress != null ? nameAddress.hashCode() : 0);
    }

    public Object clone() {
        SipAddress clone = (SipAddress) super.clone();
        if (nameAddress != null) {
            clone.nameAddress = (NameAddress) nameAddress.clone();
        }
        return clone;
    }
}
