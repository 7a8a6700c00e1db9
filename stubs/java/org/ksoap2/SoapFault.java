// Stand-in for ksoap2's SoapFault (org.ksoap2), a library no registry serves: a SOAP Fault reply, thrown by getResponse.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public String faultcode;
	public String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultcode + ": " + faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
