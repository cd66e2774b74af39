/*
 * Builds an in-memory graph of class and interface relations from a comma-separated text file and
 * answers subtype questions against it. Each file line names a type, a kind flag and zero or more
 * parents; addClass and addNode turn it into TreeNode objects linked both ways and indexed by name
 * in one shared static hashtable. B_extends_A and expectAGotBObj walk parent links upward through
 * recursiveFindNode, which sets a static flag when a branch ends early. Unknown names or
 * unresolved branches make a query answer true and record the miss. The file must be read before
 * any query.
 */
package pac.agent.verifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class ParentTree {
	/**
	 * Shared by every node: the TreeNode constructor registers itself here, replacing any earlier
	 * node with the same name.
	 */
	static Hashtable<String, TreeNode> hashtable = new Hashtable<String, TreeNode>(); // key = class-name; value = TreeNode
	static boolean classRelationsRead = false;
	/**
	 * Set by any query that looks up an unknown name; only clear_class_missing_field resets it.
	 */
	static boolean CLASS_MISSING_from_class_relations;
	static void clear_class_missing_field(){
		CLASS_MISSING_from_class_relations = false;
	}
	static boolean are_classes_missing_from_class_relations(){
		return CLASS_MISSING_from_class_relations;
	}
	
	
// ----------------------------------------------------------
	
	public static class TreeNode {
		private final String className;
		private final Vector<TreeNode> parents;
		private final Vector<TreeNode> children;
		private String C_or_I; // "C" means Class  "I" means  Interface

		/**
		 * Construction has side effects: it links the node to its parent in both directions and
		 * registers it in the hashtable. C_or_I may be null for a placeholder parent that addNode
		 * creates before that parent's own line is read.
		 */
		TreeNode(String className, String C_or_I, TreeNode parentNode) {
			this.className = className;
			this.parents = new Vector<TreeNode>(); // parents of this class
			if (parentNode != null) {
				this.parents.add(parentNode);
			}
			this.C_or_I = C_or_I;
			this.children = new Vector<TreeNode>(); // children of this class
			if (parentNode == null) {
			} else {
				parentNode.addChild(this);
			}
			hashtable.put(className, this);
		}

		private void addParent(TreeNode parentNode) {
			if (!this.parents.contains(parentNode)) {
				this.parents.add(parentNode);
			}
		}

		public String get_className() {
			return className;
		}
		
		public Vector<TreeNode> get_parents(){
			return parents;
		}
		
		public boolean is_class(){
			return this.C_or_I.equals("C");
		}

		private void addChild(TreeNode childNode) {
			if (!this.children.contains(childNode)) {
				this.children.add(childNode);
			}
		}

		/**
		 * Returns every class-kind descendant, skipping interfaces but still descending through
		 * them; a node reached by two paths appears twice.
		 */
		public Vector<TreeNode> get_children_recursive() {
			Vector<TreeNode> all_children = new Vector<TreeNode>();
			get_children_recurse(all_children, this.children);
			return all_children;
		}

		private void get_children_recurse(Vector<TreeNode> all_children,
				Vector<TreeNode> children) {
			for (TreeNode child : children) {
				if (child.is_class()) {
					all_children.add(child);
				}
				get_children_recurse(all_children, child.children);
			}
		}
	} // end////////////////////////// class TreeNode ///////////////////////

	public static TreeNode findClassName(String className) {
		return hashtable.get(className);
	}

	/**
	 * Reuses an existing child node when one is given or found by name, and creates a placeholder
	 * parent with null kind if the parent is unknown. For example, reading "B,C,A" before
	 * "A,C,java/lang/Object" first makes A with null kind; A's own line later finds that node,
	 * sets its kind to "C" and adds Object as its parent.
	 */
	private static TreeNode addNode(TreeNode existingChildNode, String childClassname,
			String C_or_I, String parentName) {
		TreeNode childNode = existingChildNode == null ? findClassName(childClassname)
				: existingChildNode; // if not given
		TreeNode parentNode = parentName == null ? null : findClassName(parentName);
		if (parentNode == null && parentName != null) {
			parentNode = new TreeNode(parentName, null, null);
		}
		if (childNode == null) {
			childNode = new TreeNode(childClassname, C_or_I, parentNode);
		} else {
			childNode.C_or_I = C_or_I;
			if (parentNode != null) {
				childNode.addParent(parentNode);
			}
		}
		// A newly built child is already linked by its constructor; addChild ignores duplicates,
		// so this call only matters for an existing child.
		if (parentNode != null) {
			parentNode.addChild(childNode);
		}
		return childNode;
	}

	/**
	 * The first parent goes through addNode, which creates or finds the child; every further
	 * parent is attached to that same node.
	 */
	private static void addClass(String child_className, String C_or_I,
			Vector<String> parentNames /*can be empty*/) {
		TreeNode child_node
			= addNode(null /*existingChildNode*/,
					  child_className,
					  C_or_I,
					  parentNames.size() > 0 ? parentNames.elementAt(0) : null /*parentName*/ );
		for (int i=1; i<parentNames.size(); ++i) {
			String pName = parentNames.elementAt(i);
			addNode(child_node, child_className, C_or_I, pName);
		}
	} 
	
// ---------------------------------------------------------------------
	private static boolean FINDNODE_incompleteBranch;

	/**
	 * Depth-first search upward from startHere, returning true once findMe is reached. There is no
	 * guard against cycles in the parent links.
	 */
	private static boolean recursiveFindNode(TreeNode findMe, TreeNode startHere) {
		if (startHere == findMe) {
			return true;
		}

		for (TreeNode node : startHere.parents) {
			if (node == findMe) {
				return true;
			}
		}

		// Placeholder parents with null kind and interfaces without parents fail this test, so
		// neither of them sets the flag.
		if (startHere.parents.size() == 0 && "C".equals(startHere.C_or_I)
				&& !startHere.className.equals("java/lang/Object")) {
			// we have come to the end of a computed branch in the ClassTree
			// without having found the object being searched for.
			// At least 1 branch of the ClassTree has not finished being computed.
			// Therefore, the result is indeterminate.
			FINDNODE_incompleteBranch = true;
		}

		for (TreeNode node : startHere.parents) {
			if (recursiveFindNode(findMe, node)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when B is A or A is an ancestor of B, and also whenever the answer cannot be
	 * settled. With file lines "B,C,A" and "A,C,-", B_extends_A("A","B") finds A among B's parents
	 * and returns true. B_extends_A("B","A") reaches A, a parentless class other than Object, so
	 * the flag is set, the warning prints and the result is still true.
	 */
	public static boolean B_extends_A(String A, String B) {
		final String CLASS_NOT_FOUND = "WARNING Class not found: ";
		final String MSG = "\nIncomplete verifier_classes file?";
		if ("java/lang/Object".equals(A)) {
			return true;
		}
		TreeNode nodeA = ParentTree.findClassName(A);
		if (nodeA == null) {
			CLASS_MISSING_from_class_relations = true;
			System.out.println(CLASS_NOT_FOUND + A + MSG);
			return true;
		}
		TreeNode nodeB = ParentTree.findClassName(B);
		if (nodeB == null) {
			CLASS_MISSING_from_class_relations = true;
			System.out.println(CLASS_NOT_FOUND + B + MSG);
			return true;
		}
		// The flag is static and the recursion only ever sets it, so it must be cleared before
		// each search.
		FINDNODE_incompleteBranch = false;
		boolean retval = ParentTree.recursiveFindNode(nodeA, nodeB);
		if (!retval && FINDNODE_incompleteBranch) {
			// Unable to determine if B is a descendant
			System.out
					.println("WARNING: unable to determine if " + B + " is a descendant of "
							+ A + "\n" + "One or more paths of parents of " + B
							+ " terminate before reaching java/lang/Object" + MSG);
			return true;
		}
		return retval;
	} // end////////////////////// B_extends_A ////////////////////////////
	
	/**
	 * Same logic as B_extends_A, but warnings go to asmOut and there is no shortcut for
	 * java/lang/Object, so an Object query needs Object in the file.
	 */
	public static boolean expectAGotBObj(AsmOutput asmOut, String A, String B){
		final String CLASS_NOT_FOUND = "WARNING Class not found: ";
		final String MSG = "\nIncomplete verifier_classes file?";
		TreeNode nodeA = ParentTree.findClassName(A);
		if (nodeA == null) {
			CLASS_MISSING_from_class_relations = true;
			asmOut.println(CLASS_NOT_FOUND + A + MSG);
			return true;
		}
		TreeNode nodeB = ParentTree.findClassName(B);
		if (nodeB == null) {
			CLASS_MISSING_from_class_relations = true;
			asmOut.println(CLASS_NOT_FOUND + B + MSG);
			return true;
		}
		FINDNODE_incompleteBranch = false;
		boolean retval = ParentTree.recursiveFindNode(nodeA, nodeB);
		if (!retval && FINDNODE_incompleteBranch) {
			// Unable to determine if B is a descendant
			asmOut.println("WARNING: Unable to determine if " + B + 
			               " is a descendant of " + A +  "\n" + 
					       "One or more paths of parents of " + 
						   B + " terminate before reaching java/lang/Object" + MSG);
			return true;
		}
		return retval;		
	}

	/**
	 * Adds the node and every descendant, interfaces included; the set removes duplicates, but
	 * subtrees shared by several parents are walked again.
	 */
	public static void find_all_children_of_treenode(HashSet<TreeNode> hashset, TreeNode treenode ){
		hashset.add(treenode);
		for (TreeNode child : treenode.children) {
			find_all_children_of_treenode(hashset, child);
		}
	}
	/**
	 * Adds the node and all its ancestors; adding a parent here and again in the recursive call
	 * has no effect on the set.
	 */
	static void find_all_parents_of_treenode(HashSet<TreeNode> hashset, TreeNode treenode){
		hashset.add(treenode);
		for (TreeNode parent : treenode.parents) {
			hashset.add(parent);
			find_all_parents_of_treenode(hashset, parent);
		}
	}	

	private static LineNumberReader getLineNumberReader(File file) throws MsgException {
		try {
			FileReader fileReader = new FileReader(file);
			BufferedReader buffReader = new BufferedReader(fileReader);
			return new LineNumberReader(buffReader);
		} catch (FileNotFoundException ex) {
			throw new MsgException(ex.getMessage());
		}
	}
	private static File getClassRelationsFile_JUnit(){
		final String CLASS_RELATIONS_FILE_LEAFNAME = "class_relations_junit";
		return new File(".", CLASS_RELATIONS_FILE_LEAFNAME);
	}
	private static File getClassRelationsFile(){
		final String CLASS_RELATIONS_FILE_LEAFNAME = "class_relations";
		return new File(".", CLASS_RELATIONS_FILE_LEAFNAME);
	}
	/**
	 * Starts from an empty table and clears classRelationsRead, so a later readClassRelationsFile
	 * call reads its own file again.
	 */
	public static void readClassRelationsFile_JUnit() throws MsgException {
		if (hashtable != null) {
			hashtable = new Hashtable<String, TreeNode>();
			classRelationsRead = false;
		}
		File file = getClassRelationsFile_JUnit();
		readClassRelationsFile_common(file);
	}
	public static void release_classRelationsFile_JUnit(){
		if (hashtable != null) {
			hashtable = new Hashtable<String, TreeNode>();
			classRelationsRead = false;			
		}
	}	
	private static void readClassRelationsFile_common(File class_relations_file ) throws MsgException {
		final String ERR_MSG_1 = "The byte code Verifier may not catch certain errors.\n";
		final String ERR_MSG_2 = "ERROR forming a list of class child-parent relationships.\n";
		LineNumberReader reader = null;
		try {
			reader = ParentTree.getLineNumberReader(class_relations_file);
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#") || line.length() <= 0) {
					// ignore
				} else {
					String[] str = line.split(","); // split into fields
					Vector<String> parent_names = new Vector<String>();
					if (str.length == 3 && str[2].equals("-")) {
						// means this class has no parents
					} else {
					for (int i = 2; i < str.length; ++i) {
						parent_names.addElement(str[i]); // collect remaining
															// items
					}
					}
					ParentTree.addClass(str[0] /*child_className*/,
							(str.length > 1 ? str[1] : null)    /*C_or_I*/,
							parent_names );
				}
				// Set after every line read, comments included, so only an empty file leaves it
				// false and lets a later call read again.
				classRelationsRead = true;
			} // while-loop
		} catch (MsgException ex) {
			// A file that cannot be opened arrives here, and its message is wrapped with the
			// warning text.
			throw new MsgException(ERR_MSG_1 + ERR_MSG_2 + ex.getMessage());
		} catch (IOException ex) {
			throw new MsgException(ERR_MSG_1 + ERR_MSG_2 + ex.getMessage());
		} finally {// finally block used to close resources
			// Close errors are swallowed so they neither mask the wrapped exception nor undo a
			// successful read.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {/* do nothing */
			}
		}		
	} // end/////////////////// read class relations File ////////////////////
	/**
	 * Reads class_relations from the working directory, skipping the read once a previous read has
	 * processed any line.
	 */
	public static void readClassRelationsFile() throws MsgException {
		if (classRelationsRead) {
			return;
		}
		File file = getClassRelationsFile();
		readClassRelationsFile_common(file);
	}
	/**
	 * Prints each node followed by its parents, flagging a null kind and any parent that lacks the
	 * matching child link.
	 */
	public static void dumpTree(){
		Enumeration<String> en = ParentTree.hashtable.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			TreeNode node = ParentTree.hashtable.get(key);
			System.out.print(node.className);

			// DEBUG
			if (node.C_or_I == null) {
				System.out.println("ERROR node.className has null C_or_I");
			}

			for (int i = 0; i < node.parents.size(); ++i) {
				TreeNode parentNode = node.parents.elementAt(i);
				System.out.print("  " + parentNode.className);

				// DEBUG
				if (!parentNode.children.contains(node)) {
					System.out.print("  ERROR with children");
				}

			}
			System.out.println();
		}
		
	}
} /////////////////////////// class ParentTree ////////////////////////////
