/*
 * Supplies the MINA protocol codec for the server's sessions. TextLineDecoder splits incoming
 * bytes into UTF-8 text lines, and TextEncoder turns outgoing messages into bytes.
 */
package app.ftp.server;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.textline.TextLineDecoder;

public class CodecFactory implements ProtocolCodecFactory {

    private final ProtocolDecoder decoder;
    private final ProtocolEncoder encoder;

    public CodecFactory() {
        this.decoder = new TextLineDecoder(Charset.forName("UTF-8"));
        this.encoder = new TextEncoder();
    }

    @Override
    public ProtocolDecoder getDecoder(final IoSession ioSession) {
        // The same decoder and encoder instances are returned for every session, so all sessions
        // share them.
        return decoder;
    }

    @Override
    public ProtocolEncoder getEncoder(final IoSession ioSession) {
        return encoder;
    }

}
