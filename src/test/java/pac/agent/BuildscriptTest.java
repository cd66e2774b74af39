package pac.agent;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pac.agent.Fixture.Result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** buildscript.py writes the class_relations that a verify without -T reads. */
public class BuildscriptTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void classRelationsFromTheListedJarsAndDirectories() throws Exception {
		File dir = tmp.newFolder("work");
		File app = tmp.newFolder("app");
		Fixture.compile(app, "Base.java", "public class Base implements Runnable { public void run() { } }",
				"Sub.java", "public class Sub extends Base implements java.io.Serializable { }",
				"Use.java", "public class Use { static void take(Base b) { } static void go() { take(new Sub()); } }");
		File jdk = tmp.newFolder("jdk");
		for (String name : new String[] {"java/lang/Object", "java/lang/Runnable", "java/io/Serializable"}) {
			Fixture.write(new File(jdk, name + ".class"), Fixture.jdkClass(name));
		}
		File jdkJar = Fixture.jar(new File(dir, "jdk.jar"), jdk);
		Fixture.write(dir, "verifier_class.jdk", "# the JDK's classes\n" + jdkJar.getPath() + "\n");
		Fixture.write(dir, "verifier_class.app", app.getPath() + " # application classes\n");

		File script = new File(System.getProperty("basedir", "."), "../buildscript.py");
		Result r = Fixture.exec(dir, Arrays.asList("python3", script.getPath()));
		assertEquals(r.out, 0, r.exit);
		String relations = Fixture.read(new File(dir, "class_relations"));
		for (String line : new String[] {"java/lang/Object,C,-", "java/lang/Runnable,I,java/lang/Object",
				"Base,C,java/lang/Object,java/lang/Runnable", "Sub,C,Base,java/io/Serializable"}) {
			assertTrue(relations, relations.contains(line + "\n"));
		}

		r = Fixture.verify(dir, "-f", new File(app, "Use.class").getPath());
		assertEquals(r.out, 0, r.exit);
		Fixture.write(dir, "class_relations", relations.replaceAll("(?m)^Sub,.*\n", ""));
		r = Fixture.verify(dir, "-f", new File(app, "Use.class").getPath());
		assertEquals(r.out, 1, r.exit);
		assertTrue(r.out, r.out.contains("WARNING Class not found: Sub"));
	}
}
