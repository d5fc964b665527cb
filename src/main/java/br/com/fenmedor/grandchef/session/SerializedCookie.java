package br.com.fenmedor.grandchef.session;

import java.io.Serializable;

import org.apache.http.cookie.Cookie;

/**
 * The name, value and domain of a session cookie, in a form that fits in a Bundle.
 */
public class SerializedCookie implements Serializable {
	private String name;
	private String value;
	private String domain;

	public SerializedCookie() {
	}

	public SerializedCookie(Cookie cookie) {
		this.name = cookie.getName();
		this.value = cookie.getValue();
		this.domain = cookie.getDomain();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
