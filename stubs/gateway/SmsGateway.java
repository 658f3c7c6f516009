// Stand-in for the SMS gateways that SendSM272 and SendSM7777 talk to (the real ones cannot be had).
// java gateway.SmsGateway <port> <line|xmop> listens on 127.0.0.1 and prints each message it takes.
//   line: what SendSM272 speaks: two greeting lines, then per message one line phone;format;base64[;srcId]
//         in and one line out, the message's return code.
//   xmop: what SendSM7777 speaks: one UH16/xmlMobile request (msgNum, msgTo#i, msgFmt#i, msgCon#i) and
//         one reply whose retCode is the number of messages refused (0: all taken).
// A message is taken when its receiver is made of digits and its text decodes in its format's charset.
package gateway;

import com.bs.mpsp.common.UH16Reader;
import com.bs.portlet.PortletSocket;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class SmsGateway {
	/** 格式 -> 字符集, 其余格式用缺省字符集(发送方用getBytes()) */
	private static final Map<Integer, String> LINE = new HashMap<Integer, String>();
	private static final Map<Integer, String> XMOP = new HashMap<Integer, String>();
	static {
		LINE.put(8, "UTF-16BE");
		LINE.put(24, "UTF-16BE");
		XMOP.putAll(LINE);
		XMOP.put(15, "GBK");
	}

	public static void main(String[] args) throws Exception {
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("SmsGateway(" + args[1] + ") on 127.0.0.1:" + ss.getLocalPort());
		serve(ss, args[1], System.out);
	}

	/** 每个连接一个线程 */
	public static void serve(ServerSocket ss, final String protocol, final PrintStream out) throws Exception {
		while (true) {
			final PortletSocket sock = new PortletSocket(ss.accept());
			new Thread(() -> {
				try {
					if ("xmop".equals(protocol)) {
						serveXmop(sock, out);
					} else {
						serveLine(sock, out);
					}
				} catch (Exception e) {
					out.println(sock.getSocket().getRemoteSocketAddress() + " " + e);
				} finally {
					sock.close();
				}
			}).start();
		}
	}

	private static void serveLine(PortletSocket sock, PrintStream out) throws Exception {
		BufferedReader in = sock.getReader();
		PrintWriter w = sock.getWriter();
		w.println("SmsGateway stand-in");
		w.println("ready");
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.split(";");
			boolean ok = f.length >= 3 && take(sock, f[0], f[1], f[2], LINE, out, f.length > 3 ? " src=" + f[3] : "");
			w.println(ok ? 0 : 1);
		}
	}

	private static void serveXmop(PortletSocket sock, PrintStream out) throws Exception {
		UH16Reader reader = new UH16Reader("XMOP");
		Map req = reader.recvXml(sock);
		int num = Integer.parseInt((String) req.get("msgNum"));
		int refused = 0;
		for (int i = 0; i < num; i++) {
			if (!take(sock, (String) req.get("msgTo#" + i), (String) req.get("msgFmt#" + i),
					(String) req.get("msgCon#" + i), XMOP, out, "")) {
				refused++;
			}
		}
		Map rsp = new Hashtable();
		rsp.put("retCode", String.valueOf(refused));
		reader.sendXml(sock, rsp);
	}

	/** 解码并打印一条短信, 接收方全为数字且内容能解码时返回true */
	private static boolean take(PortletSocket sock, String phone, String fmt, String con, Map<Integer, String> charsets,
			PrintStream out, String more) {
		String text = null;
		try {
			String cs = charsets.get(Integer.valueOf(fmt));
			Charset charset = cs == null ? Charset.defaultCharset() : Charset.forName(cs);
			text = charset.newDecoder().decode(ByteBuffer.wrap(Base64.getDecoder().decode(con))).toString();
		} catch (Exception e) {
			// 格式或内容不能解码
		}
		boolean ok = phone != null && phone.matches("\\d+") && text != null;
		out.println(sock.getSocket().getRemoteSocketAddress() + " to=" + phone + " fmt=" + fmt + more + " text=" + text
				+ (ok ? " taken" : " refused"));
		return ok;
	}
}
