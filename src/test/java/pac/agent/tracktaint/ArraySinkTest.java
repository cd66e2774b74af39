package pac.agent.tracktaint;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pac.agent.Fixture;
import pac.agent.Fixture.Result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ArraySink on a jar the test builds, named directly (-f) and through a list file (-v). */
public class ArraySinkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsTheClassesThatStoreIntoArraysHandedIn() throws Exception {
		File dir = tmp.newFolder("work");
		File classes = tmp.newFolder("classes");
		Fixture.compile(classes,
				"sinks/Sink.java", "package sinks;\npublic class Sink {\n"
						+ "  public static int[] shared = new int[4];\n"
						+ "  public void fill(int[] a, int v) { a[0] = v; }\n"
						+ "  public static void setShared(int v) { shared[1] = v; }\n}\n",
				"sinks/Own.java", "package sinks;\npublic class Own {\n"
						+ "  public int[] make(int v) { int[] a = new int[2]; a[0] = v; return a; }\n}\n",
				"sinks/Plain.java", "package sinks;\npublic class Plain { public int twice(int v) { return v * 2; } }\n");
		File jar = Fixture.jar(new File(dir, "s.jar"), classes);
		Fixture.classRelations(dir, "java/lang/Object,C,-", "sinks/Sink,C,java/lang/Object",
				"sinks/Own,C,java/lang/Object", "sinks/Plain,C,java/lang/Object");
		Fixture.write(dir, "jars.list", "# the jars\n" + jar.getPath() + "\n");

		for (String[] args : new String[][] {{"-f", "s.jar"}, {"-v", "jars.list"}}) {
			Result r = Fixture.run(dir, "pac.agent.tracktaint.ArraySink", args);
			assertEquals(r.out, 0, r.exit);
			assertTrue(r.out, r.out.contains("array-sink-class,sinks/Sink\n"));
			assertFalse(r.out, r.out.contains("array-sink-class,sinks/Own"));
			assertTrue(r.out, r.out.contains("Class-count,3,Array-Class-count,2,Array-Sink-Class-count,1,Files,["));
		}
	}
}
