package org.zalverio;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import org.junit.Test;
import org.zalverio.xse.SOAPFault;
import org.zalverio.xse.Sequence;
import org.zalverio.xse.SimpleElement;
import org.zalverio.xst.DateTimeType;
import org.zalverio.xst.FloatType;
import org.zalverio.xst.IntegerType;
import org.zalverio.xst.SequenceType;
import org.zalverio.xst.StringType;

public class EnvelopeTest {
	/** Keeps the request and hands back a response text with a status code. */
	static class Transfer implements HttpTransfer {
		final ByteArrayOutputStream request = new ByteArrayOutputStream();
		String url;
		String action;
		int code;
		String response;

		Transfer(int code, String response) {
			this.code = code;
			this.response = response;
		}

		public OutputStream openOutputStreamForRequest(String url, String soapAction) {
			this.url = url;
			this.action = soapAction;
			return request;
		}

		public int getResponseCode() {
			return code;
		}

		public InputStream openInputStreamForResponse() throws IOException {
			return new ByteArrayInputStream(response.getBytes("UTF-8"));
		}
	}

	static final String ENV = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\">"
		+ "<e:Header><h>x</h></e:Header><e:Body>";

	/** Registers the answer's type and reads the body text into it. */
	static Envelope receive(int code, String body) throws IOException {
		SequenceType item = new SequenceType();
		item.addChildElementType("n", new IntegerType());
		item.addChildElementType("when", new DateTimeType());
		SequenceType answer = new SequenceType();
		answer.addChildElementType("name", new StringType());
		answer.addChildElementType("level", new FloatType());
		answer.addChildElementType("item", item);
		Registry.getInstance().register("answer_T", answer);
		Envelope e = new Envelope();
		e.addBodyPartElement("urn:a", Registry.getInstance().getSequenceType("answer_T").getElement("answer"));
		e.receive(new Transfer(code, ENV + body + "</e:Body></e:Envelope>"));
		return e;
	}

	@Test
	public void requestIsWrittenAndSent() throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MARCH, 5, 9, 7);
		Sequence inner = new Sequence("inner");
		inner.addChild(new SimpleElement("n", new Integer(3)));
		inner.addChild(new SimpleElement("f", new Float(1.5f)));
		Sequence op = new Sequence("op");
		op.addChild(new SimpleElement("s", "text"));
		op.addChild(inner);
		op.addChild(new SimpleElement("t", c));
		Envelope e = new Envelope();
		e.addBodyPartElement("urn:x", op);
		Transfer t = new Transfer(200, "");
		e.send(t, "http://h/p", "act");
		assertEquals("http://h/p act", t.url + " " + t.action);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap="
			+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><op xmlns=\"urn:x\"><s>text</s>"
			+ "<inner><n>3</n><f>1.5</f></inner><t>2026-03-05T09:07:00.000+01:00</t></op></soap:Body></soap:Envelope>",
			t.request.toString("UTF-8"));
	}

	@Test
	public void answerIsReadIntoTheRegisteredTypes() throws Exception {
		Envelope e = receive(200, "<a:answer xmlns:a=\"urn:other\"><a:name>Pegel</a:name><skip><level>9</level></skip>"
			+ "<a:level>12.5</a:level><item><n>1</n><when>2026-12-31T23:45:00.000+01:00</when></item>"
			+ "<other/><item><n>2</n></item><item><n>3</n></item></a:answer><unknown><item/></unknown>");
		assertFalse(e.containsSOAPFault());
		Sequence answer = (Sequence) e.getBodyPartElement("answer");
		assertEquals("Pegel", answer.getSimpleElementChild("name").getValue());
		assertEquals(12.5f, answer.getSimpleElementChild("level").getValue());
		Sequence item = answer.getSequenceChild("item");
		Calendar when = (Calendar) item.getSimpleElementChild("when").getValue();
		assertEquals("2026 11 31 23 45", when.get(Calendar.YEAR) + " " + when.get(Calendar.MONTH) + " "
			+ when.get(Calendar.DAY_OF_MONTH) + " " + when.get(Calendar.HOUR_OF_DAY) + " " + when.get(Calendar.MINUTE));
		assertEquals(1, item.getSimpleElementChild("n").getValue());
		assertEquals(2, ((Sequence) answer.getNext()).getSimpleElementChild("n").getValue());
		assertEquals(3, ((Sequence) answer.getNext()).getSimpleElementChild("n").getValue());
		assertNull(answer.getNext());
		assertNull(answer.getChild("skip"));
		assertNull(e.getBodyPartElement("unknown"));
	}

	@Test
	public void faultIsDetected() throws Exception {
		Envelope e = receive(500, "<e:Fault><faultcode>e:Client</faultcode><faultstring>no point</faultstring>"
			+ "<detail><x/></detail></e:Fault>");
		assertTrue(e.containsSOAPFault());
		SOAPFault f = (SOAPFault) e.getBodyPartElement("Fault");
		assertEquals("e:Client no point", f.getFaultCode() + " " + f.getFaultString());
	}

	@Test
	public void otherStatusIsIOExceptionAndUnreadableAnswerJSFException() throws Exception {
		try {
			receive(404, "<answer/>");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("404"));
		}
		String[] broken = {"<answer><name>x</answer>", "<answer><level>high</level></answer>",
			"<answer><item><n>1.5</n></item></answer>", "<answer><item><when>31.12.2026</when></item></answer>",
			"<answer><item><when>2026-12-31</when></item></answer>"};
		for (int i = 0; i < broken.length; i++) {
			try {
				receive(200, broken[i]);
				fail(broken[i]);
			} catch (JSFException e) {
				// expected
			}
		}
	}
}
