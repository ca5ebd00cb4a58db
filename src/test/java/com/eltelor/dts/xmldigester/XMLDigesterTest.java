/*
 * Exercises XMLDigester by registering rules against element paths, writing an XML string to a
 * temporary file, parsing it and checking what reached a Node pushed onto the digester before each
 * test. Node serves both as the holder and as the created object, and Recorder logs each rule
 * phase into a shared buffer so tests can assert the order of start, body, end and finish calls.
 * setUp builds a fresh digester per test, so registered rules never carry over.
 */
package com.eltelor.dts.xmldigester;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLDigesterTest {
  /**
   * Uses '$', the runtime name of a nested class, and is passed wherever the digester takes a
   * class name string.
   */
  private static final String NODE = "com.eltelor.dts.xmldigester.XMLDigesterTest$Node";

  /** Stands for a caller's object: a holder, a parent or a child. */
  public static class Node {
    public String name;
    public String text;
    public Object value;
    /**
     * Raw Vector holding both Node children from addChild and arbitrary objects from addItem, so
     * tests cast on read.
     */
    public Vector children = new Vector();
    public void setName(String name) { this.name = name; }
    public void setText(String text) { this.text = text; }
    public void setValue(Object value) { this.value = value; }
    public void addChild(Node child) { children.add(child); }
    public void addItem(Object item) { children.add(item); }
  }

  /** Writes its label and phase to a shared log. */
  static class Recorder implements XMLDigesterRule {
    String label;
    StringBuffer log;
    Recorder(String label, StringBuffer log) { this.label = label; this.log = log; }
    /**
     * Markers are "(" for start, "=text" for body, ")" for end and "!" for finish, so a log reads
     * as nested calls.
     */
    public void start(Attributes attrs) { log.append(label + "("); }
    public void body(String bodyText) { log.append(label + "=" + bodyText); }
    public void end() { log.append(label + ")"); }
    public void finish() { log.append(label + "!"); }
  }

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private XMLDigester digester;
  private Node holder;

  @Before
  public void setUp() throws Exception {
    digester = new XMLDigester();
    holder = new Node();
    // The holder sits beneath every created object, and tests expect parse to return it.
    digester.push(holder);
  }

  /**
   * The file lives in the temporary folder, which the rule removes after each test; parse's return
   * value is passed straight back.
   */
  private Object parse(XMLDigester digester, String xml) throws Exception {
    File file = folder.newFile();
    Files.write(file.toPath(), xml.getBytes("UTF-8"));
    return digester.parse(file.getPath());
  }

  @Test
  public void createsObjectsAndLinksThemInDocumentOrder() throws Exception {
    digester.addCreateObject("*/n", NODE);
    digester.addSetNext("*/n", "addChild");
    assertSame(holder, parse(digester, "<r><n><n/></n><n/></r>"));
    assertEquals(2, holder.children.size());
    assertEquals(1, ((Node)holder.children.get(0)).children.size());
    assertEquals(0, ((Node)holder.children.get(1)).children.size());
  }

  @Test
  public void setsPropertiesFromAttributes() throws Exception {
    digester.addSetProperties("r");
    parse(digester, "<r name='a' text='b'/>");
    assertEquals("a", holder.name);
    assertEquals("b", holder.text);
  }

  @Test
  public void callsMethodWithBodyText() throws Exception {
    digester.addCallMethod("r/t", "setText");
    digester.addCallMethod("r/v", "setValue", "java.lang.Object");
    parse(digester, "<r><t>hello</t><v>obj</v></r>");
    assertEquals("hello", holder.text);
    assertEquals("obj", holder.value);
  }

  @Test
  public void setNextWithArgumentClassFindsSuperclassMethod() throws Exception {
    digester.addCreateObject("r/n", NODE);
    // addItem is declared with Object, so naming that argument class lets the lookup find it
    // though the pushed value is a Node.
    digester.addSetNext("r/n", "addItem", "java.lang.Object");
    parse(digester, "<r><n/></r>");
    assertEquals(1, holder.children.size());
    assertTrue(holder.children.get(0) instanceof Node);
  }

  @Test
  public void setNextToMissingMethodLeavesTheRestOfTheTree() throws Exception {
    digester.addCreateObject("r/n", NODE);
    digester.addSetNext("r/n", "addChild");
    digester.addCreateObject("*/m", NODE);
    digester.addSetNext("*/m", "addKid");
    // No addKid exists on Node, yet the test expects parse still to return the holder with the n
    // link kept and the m objects unlinked.
    assertSame(holder, parse(digester, "<r><n><m/><m/></n></r>"));
    assertEquals(1, holder.children.size());
    assertEquals(0, ((Node)holder.children.get(0)).children.size());
  }

  @Test
  public void matchesExactPathsAndLongestWildcard() throws Exception {
    StringBuffer log = new StringBuffer();
    digester.addRule("*/x", new Recorder("A", log));
    digester.addRule("*/c/x", new Recorder("C", log));
    digester.addRule("*/d/x", new Recorder("D", log));
    digester.addRule("x/b/x", new Recorder("E", log));
    parse(digester, "<x><a><x/></a><b><x/></b><c><x/></c><d><x/></d><ax/></x>");
    assertTrue(log.toString(), log.toString().startsWith("A(A(A=A)E(E=E)C(C=C)D(D=D)A=A)"));
  }

  @Test
  public void bodyTextResumesAfterChildAndDropsControlCharacters() throws Exception {
    digester.addCallMethod("a", "setText");
    digester.addCallMethod("a/b", "setName");
    parse(digester, "<a>x\n\t<b>y</b> z</a>");
    assertEquals("y", holder.name);
    // The body is "x" before the child plus " z" after it, with the newline and tab dropped.
    assertEquals("x z", holder.text);
  }

  @Test
  public void ownRulesRunInOrderAndFinishAfterTheDocument() throws Exception {
    StringBuffer log = new StringBuffer();
    digester.addRule("r/e", new Recorder("1", log));
    digester.addRule("r/e", new Recorder("2", log));
    parse(digester, "<r><e>t</e></r>");
    // Rules on one path start and get body in registration order, end in reverse ("2)1)"), then
    // finish after the document in registration order.
    assertTrue(log.toString(), log.toString().startsWith("1(2(1=t2=t2)1)1!2!"));
  }

  @Test
  public void entityResolverServesDtdFromResource() throws Exception {
    digester.setEntityResolver("http://example.com/test.dtd", "test.dtd");
    digester.addCreateObject("r/n", NODE);
    digester.addSetProperties("r/n");
    digester.addCallMethod("r/n", "setText");
    digester.addSetNext("r/n", "addChild");
    // The assertions rely on the DTD giving n a default name of "unnamed" and defining the entity
    // who as "world".
    parse(digester, "<!DOCTYPE r SYSTEM 'http://example.com/test.dtd'><r><n>hello &who;</n></r>");
    Node n = (Node)holder.children.get(0);
    assertEquals("unnamed", n.name);
    assertEquals("hello world", n.text);
  }

  @Test
  public void errorsReachTheCaller() throws Exception {
    try {
      parse(digester, "<r><n></r>");
      fail();
    } catch (SAXParseException e) {
    }
    try {
      // Fails at registration, before any parse.
      digester.addCreateObject("r", "com.eltelor.dts.xmldigester.NoSuchClass");
      fail();
    } catch (ClassNotFoundException e) {
    }
    digester.addSetProperties("r");
    try {
      // Node has no colour property, so setting it must surface as a SAXException.
      parse(digester, "<r colour='red'/>");
      fail();
    } catch (SAXException e) {
    }
  }

  @Test
  public void debugPrintsTrace() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush sends the trace straight into the buffer; the finally restores System.out even if
    // parse throws.
    System.setOut(new PrintStream(buffer, true));
    try {
      XMLDigester debugging = new XMLDigester(true);
      debugging.addCreateObject("r", NODE);
      parse(debugging, "<r/>");
    } finally {
      System.setOut(out);
    }
    assertTrue(buffer.toString().contains("Digester: Parsing file - "));
    assertTrue(buffer.toString().contains("Digester: Create " + NODE));
  }
}
