/*
 * Builds the keep-alive pulse payload: the bytes of "heart" in the default charset, preceded by
 * their length as a 4-byte big-endian int.
 */
package br.com.fenmedor.grandchef.sync;

import com.xuhao.didi.core.iocore.interfaces.IPulseSendable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class HeartBeat implements IPulseSendable {
	@Override
	public byte[] parse() {
		byte[] body = "heart".getBytes(Charset.defaultCharset());
		// The four extra bytes hold the length prefix, so with UTF-8 the 5 bytes of "heart" make a
		// 9-byte frame.
		ByteBuffer bb = ByteBuffer.allocate(body.length + 4);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putInt(body.length);
		bb.put(body);
		return bb.array();
	}
}
