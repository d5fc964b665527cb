/*
 * Wraps a text message as a socket packet framed as a 4-byte big-endian byte count followed by the
 * text in the default charset.
 */
package br.com.fenmedor.grandchef.sync;

import com.xuhao.didi.core.iocore.interfaces.ISendable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class SendableString implements ISendable {
	private String content = "";

	public SendableString(String content) {
		this.content = content;
	}

	@Override
	public byte[] parse() {
		byte[] body = content.getBytes(Charset.defaultCharset());
		// The prefix counts bytes, not characters: with UTF-8, "ação" is 4 characters but 6 bytes,
		// so the header holds 6.
		ByteBuffer bb = ByteBuffer.allocate(body.length + 4);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putInt(body.length);
		bb.put(body);
		return bb.array();
	}

	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return getContent();
	}
}
