/*
 * Encodes the toString text of each outgoing message as UTF-8 bytes into a MINA buffer and writes
 * that buffer to the session output.
 */
package app.ftp.server;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class TextEncoder extends ProtocolEncoderAdapter {

    private static final CharsetEncoder utf8Encoder = Charset
            .forName("UTF-8").newEncoder();

    @Override
    public void encode(IoSession session, Object message,
                       ProtocolEncoderOutput out) throws CharacterCodingException {
        String text = message.toString();
        // The buffer is sized by character count with auto-expand on, because UTF-8 may need more
        // bytes than characters; "é", for example, takes two.
        IoBuffer buffer = IoBuffer.allocate(text.length()).setAutoExpand(true);
        buffer.putString(text, Charset.forName("UTF-8").newEncoder());
        buffer.flip();
        out.write(buffer);
    }
}
