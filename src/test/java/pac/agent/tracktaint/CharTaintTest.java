package pac.agent.tracktaint;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pac.agent.Fixture;
import pac.agent.verifier.AsmLine;
import pac.agent.verifier.VerifierClassNode;
import pac.agent.verifier.Visitations;
import pac.org.objectweb.asm.ClassReader;
import pac.org.objectweb.asm.ClassWriter;
import pac.org.objectweb.asm.Opcodes;
import pac.org.objectweb.asm.tree.AbstractInsnNode;
import pac.org.objectweb.asm.tree.MethodInsnNode;
import pac.org.objectweb.asm.tree.MethodNode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** CharTaint's rewrite of every method of a class, checked by verifying the rewritten class. */
public class CharTaintTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Rewrites the class and verifies the result; returns the rewritten methods. */
	private static Iterable<MethodNode> rewriteAndVerify(byte[] bytes) throws Exception {
		VerifierClassNode.turn_off_class_relations();
		VerifierClassNode.clear_visitations();
		VerifierClassNode node = VerifierClassNode.verify(bytes);
		Visitations visitations = VerifierClassNode.visitations;
		// CharTaint takes the method list together with each method's AsmLines, gathered here from
		// the same visitations.
		Hashtable<MethodNode, Vector<AsmLine>> lines = new Hashtable<MethodNode, Vector<AsmLine>>();
		for (MethodNode mn : visitations.getMethods(node)) {
			lines.put(mn, visitations.getAsmLinesOfMethod(node, mn));
		}
		// Its return value is not kept: what gets checked is node, written out next, which must
		// pass the verifier after the rewrite.
		new CharTaint(visitations.getMethods(node), lines, null).getAlteredByteCode_tree();
		// Flag 0 computes neither max sizes nor frames, so the values are written exactly as they
		// stand in node after the rewrite.
		ClassWriter cw = new ClassWriter(0);
		node.accept(cw);
		VerifierClassNode rewritten = VerifierClassNode.verifyNoVisitations(cw.toByteArray());
		// The verifier's error message becomes the assertion message when the rewritten bytes
		// fail.
		assertTrue(rewritten.getErrorMsg(), rewritten.success());
		return node.methods;
	}

	@Test
	public void rewritesCharsFromParametersFieldsAndTheCharBefore() throws Exception {
		File dir = tmp.newFolder();
		// In before, codePointBefore reads the char at i - 1. In field, chars go into an array
		// field and into sb. In pass, a parameter char reaches append.
		Fixture.compile(dir, "CT.java", "public class CT {\n"
				+ "  StringBuilder sb = new StringBuilder();\n  char[] arr = new char[4];\n"
				+ "  void before(String s, int i) { sb.append(Character.codePointBefore(s, i)); }\n"
				+ "  void field(String s) { arr[0] = s.charAt(1); sb.insert(0, s.charAt(0)); }\n"
				+ "  static void pass(StringBuilder b, char c) { char d = Character.reverseBytes(c); b.append(d); }\n}\n");
		byte[] bytes = Files.readAllBytes(new File(dir, "CT.class").toPath());
		// Exactly one match is expected, so a second getMarks call with the same pattern also
		// fails the test.
		int beforeIndex = 0;
		for (MethodNode mn : rewriteAndVerify(bytes)) {
			for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
				if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).name.equals("getMarks") && mn.name.equals("before")) {
					// the marks of the char before the index
					beforeIndex += insn.getPrevious().getOpcode() == Opcodes.IADD
							&& insn.getPrevious().getPrevious().getOpcode() == Opcodes.ICONST_M1 ? 1 : 0;
				}
			}
		}
		assertEquals(1, beforeIndex);

		// without debug information a method with no branch has no label
		ClassWriter noDebug = new ClassWriter(0);
		// This copy only has to verify after the rewrite; its methods are not inspected.
		new ClassReader(bytes).accept(noDebug, ClassReader.SKIP_DEBUG);
		rewriteAndVerify(noDebug.toByteArray());
	}
}
