/*
 * Records each analysed method of each analysed class as a VM, keyed first by class node and then
 * by method node, and answers lookups by name and descriptor, falling back to
 * parameter-compatibility scoring and to walks up the ParentTree hierarchy. Each VM holds the
 * method's instruction lines, its return-taint summary and a list of VmCall records, which group
 * the sink methods reached by each distinct parameter bit pattern. Entry points can also record
 * which shortcut VMs and bit patterns they hit, and print_shortcuts reports them. Field-owner
 * lookups and child-method lists are cached in static maps that all instances share, misses
 * included. find_and_set_visited_method must succeed before taint_called_method_param, because the
 * latter works on the method the former selected.
 */
package pac.agent.verifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import pac.org.objectweb.asm.tree.FieldNode;
import pac.org.objectweb.asm.tree.MethodNode;

public class Visitations {
  /**
   * Set by find_and_set_visited_method and read by taint_called_method_param; it is null after a
   * failed lookup.
   */
  private VM current_visited_method;
  /**
   * Outer key is the class node and inner key is the method node; add_vm creates the inner table
   * when a class's first method is added, so every class key has at least one VM.
   */
  private final Hashtable <VerifierClassNode,Hashtable<MethodNode,VM>>visitedClasses= new Hashtable<VerifierClassNode, Hashtable<MethodNode, VM>>(); 
  /**
   * Caches find_classnode_having_field by "Class.field"; a null value records a known miss, and
   * callers tell it apart from an absent key with containsKey. Being static, the cache is shared
   * by all Visitations instances.
   */
  private static HashMap<String, VerifierClassNode> fieldname_to_classnode = new HashMap<String, VerifierClassNode>();
  /**
   * Caches find_all_classnodes_having_field the same way; a null value means the named class
   * itself was never visited.
   */
  private static HashMap<String, Vector<VerifierClassNode>> fieldname_to_classnodes = new HashMap<String, Vector<VerifierClassNode>>();
  
  private final static int QUICK_CHILD_THRESHOLD=35;

  Visitations() {
  }
  
  /**
   * One record per distinct parameter bit pattern a method was entered with, collecting the sinks
   * tainted under that pattern.
   */
  public class VmCall
  {
    /**
     * Pattern that identifies this record; create_vmcall and get_sinks_from_bits match records on
     * it exactly.
     */
    private final int bits;
    /**
     * Being a set, a sink added more than once is kept once.
     */
    public final HashSet<VM> i_tainted_these_sinks;
    
    private VmCall(int bits)
    {
      this.bits=bits;
      i_tainted_these_sinks = new HashSet<VM>();
    }//end of constructor
    
    private void add_sink(VM sink)
    {
      i_tainted_these_sinks.add(sink);
    }//end of add_sink
    private void add_sinks(HashSet<VM> sinks)
    {
      i_tainted_these_sinks.addAll(sinks);
    }//end of add_sinks
    
    
  }//end of subclass VmCall
  
  /**
   * Per-method analysis state: the instruction lines, the return-taint summary and the call
   * records. Library sinks use the private constructor and have no class node, method node or
   * lines.
   */
  public class VM
  {
    private final VerifierClassNode classnode;
    private final MethodNode methodNode;
    private final Vector<AsmLine>asmLinesOfMethod;
    private final String formal_params;
    private final String full_method_name;
    /**
     * get_returns_taint ORs this with returns_taint, so either flag makes the method count as
     * returning taint.
     */
    public boolean returns_taint_always; //this is for taint when callee is from within libraries
    public boolean returns_taint;
    /**
     * Stays -1 until set_resource_tracking stores an index.
     */
    public int returns_taint_resource_index;
    boolean arraySink=false;
    public AsmLine who_tainted;
    public TypeElem source_of_taint_typeElem; //this is the source of the taint if a method returns a tainted return value
    public boolean uncalled_method;
    public boolean is_called;
    /**
     * Appended in order by create_vmcall; the add_sink(s)_to_current_vmcall methods always write
     * to the last element, so at least one record must exist before they are called.
     */
    private final Vector<VmCall>vmcall_vector =new Vector<VmCall>(); //when shortcutting through methods, each time the method is called with input param to method can be different.
    /**
     * -1 until create_vmcall appends a record for an entry point; clear_vm_call_record resets it.
     */
    private int entry_point_vmcall_index=-1;
    /**
     * Null until create_shortcut_vms_debug runs; maps each shortcut VM to the set of bit patterns
     * it was reached with.
     */
    private Hashtable<VM,HashSet<Integer>> entry_pt_shortcuts_debug;
    /**
     * Bit mask built up by OR in mark_all_vms and mark_unmarked_vms; 0 means the VM was never
     * marked.
     */
    private int mark;
    
    /**
     * Binds every instruction line to this VM so that a line can find its method, and copies the
     * descriptor into formal_params.
     */
    VM(VerifierClassNode myclassnode,MethodNode methodNode,Vector<AsmLine>asmLinesOfMethod)
    {
      this.classnode=myclassnode;
      this.methodNode=methodNode;
      this.asmLinesOfMethod = asmLinesOfMethod;
      for(AsmLine asmline:this.asmLinesOfMethod)
      {
        asmline.vm_of_asmline=this;
        // Besides the method's own lines, any line that pushed a value into a merged local slot
        // gets the back-reference too, but only if its opcode is at least 1000.
        for(int i=0;i<asmline.getMergedLocalsSize();i++)
        {
          Vector<TypeElem>locvars=asmline.getMergedLocVarElementAt(i);
          
          if(locvars!=null){
          for(int x=0;x<locvars.size();x++)
          {
            TypeElem elem=locvars.elementAt(x);
            if(elem!=null)
            {
              AsmLine aline=elem.getWhoPushed();
              if(aline!=null)
              {
                if(aline.getOpcode()>=1000)
                {
                  aline.vm_of_asmline=this;
                }
              }
            }//end of if(elem)
          }//end of for(x)
          }//end of if(locvars!=null
        }//end of for(i)
      }//end of for(asmline:asmLinesofMethod)
      this.formal_params=methodNode.desc;
      // Cached as "Class.method" with no descriptor; print_shortcuts reads it directly.
      this.full_method_name=myclassnode.name+"."+methodNode.name;
      this.returns_taint_always=false;
      this.returns_taint=false;
      this.returns_taint_resource_index=-1;
      this.uncalled_method=false;
      this.is_called=false;
    }//end of constructor()

    /**
     * Template for a library sink; the class node, method node and line list stay null, so only
     * the name and descriptor getters can be used on it.
     */
    private VM(String full_method_name,String desc) //create a template for an uninstrumented library method sink
    {
      this.full_method_name=full_method_name;
      this.formal_params=desc;
      this.methodNode=null;
      this.classnode=null; //cannot access the classnode as it is a member of an uninstrumented library
      this.asmLinesOfMethod=null;
      
    }//end of constructor()
    
        
    /**
     * Must run before add_shortcut_debug, which dereferences the table without a null check;
     * calling it again keeps the existing table.
     */
    public void create_shortcut_vms_debug()
    {
      if(this.entry_pt_shortcuts_debug==null)
      {
        this.entry_pt_shortcuts_debug = new Hashtable<VM,HashSet<Integer>>();
      }
    }//end of create_shortcut_vms_debug
    
    /**
     * Adds param_bits to the set kept for shortcut_vm, creating the set on first use; a repeated
     * pattern is stored once.
     */
    public void add_shortcut_debug(VM shortcut_vm,int param_bits)
    {
      if(!this.entry_pt_shortcuts_debug.containsKey(shortcut_vm))
      {
        HashSet<Integer> hashset=new HashSet<Integer>();
        this.entry_pt_shortcuts_debug.put(shortcut_vm,hashset);
      }
      HashSet<Integer> hashset=this.entry_pt_shortcuts_debug.get(shortcut_vm);
      hashset.add(param_bits);
    }//end of add_shortcut_debug
    
    public void set_resource_tracking(int resource_index,AsmLine asmline,TypeElem source_of_taint_typeElem)
    {
      this.returns_taint_resource_index=resource_index;
      this.who_tainted=asmline;
      this.source_of_taint_typeElem=source_of_taint_typeElem;
    }//end of set_resource_tracking
    
    public VerifierClassNode get_classnode()
    {
      return this.classnode;
    }//end of get_classnode()
    
    public MethodNode get_methodnode()
    {
      return this.methodNode;
    }//end of get_methodnode()
    /**
     * Rebuilds the name from the class node and method node, so it needs both; for sink templates
     * use get_full_method_name, which returns the stored string.
     */
    public String full_methodname()
    {
      return this.classnode.name+"."+this.methodNode.name;
    }//end of full_methodname()
    
    
    public Vector<AsmLine> get_asmlines()
    {
      return this.asmLinesOfMethod;
    }//end of get_asmlines()
    
    public boolean get_returns_taint()
    {
      return this.returns_taint || this.returns_taint_always;
    }//end of get_returns_taint()
    
    public String get_formal_params()
    {
      return this.formal_params;
    }//end of get_formal_params()
    
    /**
     * Linear scan that returns the first line matching both opcode and source line number, or
     * null; when several lines share a line number and opcode, the earliest in the list wins.
     */
    public AsmLine asmline_from_opcode_and_linenum(int opcode,int line_num)
    {
      AsmLine retval=null;
      for(int i=0;retval==null && i<this.asmLinesOfMethod.size();i++)
      {
        AsmLine asmline=this.asmLinesOfMethod.elementAt(i);
        if(asmline.getOpcode()==opcode && asmline.getLineNumber()==line_num)
        {
          retval=asmline;
        }
      }//end of for(i)
      return retval;
    }//end of asmline_from_opcode_and_linenum
    
    public boolean isArraySink() {
      return arraySink;
  }
    
    public void setArraySink(boolean arraySink) {
      this.arraySink = arraySink;
    }
    /**
     * For the first element at each merged stack slot, walks the rt chain and the lf chain and
     * checks that each child lists its predecessor among its parents; a broken link only prints a
     * blank line.
     */
    public void debug_check_parenting()
    {
      for(AsmLine asmline:this.asmLinesOfMethod)
      {
        for(int i=0;i<asmline.stackSet.size();i++)
        {
          Vector<TypeElem> vec=asmline.getMergedStackSetAt(i);
          TypeElem elem=vec.elementAt(0);
          for(TypeElem e=elem;e.rt!=null;e=e.rt)
          {
            if(!e.rt.parents.contains(e))
            {
              System.out.println("");
            }
          }//end of for(rt)
          for(TypeElem e=elem;e.lf!=null;e=e.lf)
          {
            if(!e.lf.parents.contains(e))
            {
              System.out.println("");
            }
          }//end of for(lf)
        }//end of for(i)
      }//end of for(asmline)
    }//end of debug_check_parenting
    /**
     * Clears the taint flag on every merged stack element and local-variable element of the
     * method. For elements marked isTainted_always the flag is still cleared, but their
     * taint-source fields are kept.
     */
    public void clear_method_TypeElems()
    {
      for(AsmLine asmline:this.asmLinesOfMethod)
      {
        for(int i=0;i<asmline.stackSet.size();i++)
        {
          Vector<TypeElem> vec=asmline.getMergedStackSetAt(i);
          for(TypeElem type_elem:vec)
          {
            type_elem.isTainted=false;
            if(!type_elem.isTainted_always)
            {
              type_elem.source_of_taint_typeElem=null;
              type_elem.source_of_taint_field=null;
              type_elem.source_of_taint_vm=null;
              type_elem.who_tainted=null;
            }//end of if(!type_elem)
          }//end of for(type_elem)
        }//end of for(i)
        // The inner loop reads all merged local indexes through locVarsSet, so each local element
        // is reset no matter which slot it sits in.
        for(int i=0;i<asmline.locVarsSet.size();i++)
        {
          Vector<Integer> locvar_indexes=asmline.getMergedLocVarIndexes();
          for(Integer intobj:locvar_indexes)
          {
            Vector<TypeElem> locvars_vec=asmline.locVarsSet.get(intobj);
            for(TypeElem elem:locvars_vec)
            {
              elem.isTainted=false;
              if(!elem.isTainted_always)
              {
                elem.source_of_taint_typeElem=null;
                elem.source_of_taint_field=null;
                elem.source_of_taint_vm=null;
                elem.who_tainted=null;
              }//end of if(!elem)
            }//end of for(elem)
          }//end of for(intobj)
        }//end of for(i)
      }//end of for(asmline)
    }//end of clear_method_TypeElems()
    
    /**
     * Adds the sink to the most recently appended call record; throws if no record exists yet.
     */
    public void add_sink_to_current_vmcall(VM sink)
    {
      VmCall vmcall=this.vmcall_vector.lastElement();
      vmcall.add_sink(sink);
    }//end of add_sink_to_current_vmcall()
    
    public void add_sinks_to_current_vmcall(HashSet<VM>sinks)
    {
      VmCall vmcall=this.vmcall_vector.lastElement();
      vmcall.add_sinks(sinks);
    }//end of add_sinks_to_current_vmcall()
    
    /**
     * Looks for a record with the same bits. When one exists it is returned and nothing is added;
     * otherwise a new record is appended and the method returns null, so callers reach the new
     * record through the add_sink(s)_to_current_vmcall methods, which use the last element.
     */
    public VmCall create_vmcall(int param_bits,boolean is_entry_point)
    {
      VmCall vmcall_found=null;
      for(VmCall vm_call:this.vmcall_vector)
      {
        if(vm_call.bits==param_bits)
        {
          vmcall_found=vm_call;
          break;
        }//end of if(vm_call)
      }//end of for(vm_call)
      if(vmcall_found==null)
      {
        VmCall vmcall=new VmCall(param_bits);
        this.vmcall_vector.add(vmcall);
        // The entry-point index is set only when a record is newly appended, so a pattern that
        // already exists does not move it.
        if(is_entry_point)
        {
          this.entry_point_vmcall_index=this.vmcall_vector.size()-1;
        }
      }//end of if(vmcall_found)
      return vmcall_found;
    }//end of create_vmcall()
    
    /**
     * Returns the record's live sink set, so changes to the result change the record. When no
     * pattern matches, a fresh empty set is returned and nothing is stored.
     */
    private HashSet<VM> get_sinks_from_bits(int bits)
    {
      VmCall vmcall_found=null;
      for(VmCall vm_call:this.vmcall_vector)
      {
        if(vm_call.bits==bits)
        {
          vmcall_found=vm_call;
          break;
        }//end of if(vm_call)
      }//end of for(vm_call)
      
      return (vmcall_found==null)?new HashSet<VM>():vmcall_found.i_tainted_these_sinks;
    }//end of get_sinks_from_bits()
    
   
    
    public String get_full_method_name() {
      return full_method_name;
    }//end of get_full_method_name()
    
    public int get_mark ()
    {
      return this.mark;
    }//end of get_mark()
    
  }//end of subclass VM
  
  /**
   * Resets call records, debug shortcut tables and entry-point indexes for every VM in
   * visitedClasses; sink templates in sink_vms are not visited and keep their state.
   */
  public void clear_vm_call_record()
  {
   Collection<Hashtable<MethodNode, VM>> class_collection = 
     this.visitedClasses.values();
   Iterator<Hashtable<MethodNode, VM> > class_it = class_collection.iterator();
   while(class_it.hasNext()) {
       Hashtable<MethodNode,VM> class_hash = class_it.next();
       Collection<VM>vm_collection=class_hash.values();
       Iterator<VM>vm_it=vm_collection.iterator();
       while(vm_it.hasNext())
       {
         VM vm=vm_it.next();
         vm.vmcall_vector.clear();
         if(vm.entry_pt_shortcuts_debug!=null)
         {
           vm.entry_pt_shortcuts_debug.clear();
           vm.entry_pt_shortcuts_debug=null;
         }
         vm.entry_point_vmcall_index=-1;
       }//end of while(vm_it)
   }//end of while(class_it)
  }//end of clear_vm_call_record()
  
  
  /**
   * Static cache of get_all_children keyed by "Class.method desc"; shared by all instances, and
   * written only on the first computation for a key.
   */
  private  static final Hashtable<String,Vector<Visitations.VM>> quick_children=new Hashtable<String, Vector<Visitations.VM>>();
  /**
   * Created lazily by create_bogus_sink_vm; keyed by "Class.method desc" so each library sink has
   * exactly one template per instance.
   */
  private  Hashtable<String,VM> sink_vms;
  
  /**
   * Returns vm plus the visited method with the same name and descriptor in every class below
   * classname in ParentTree.
   */
  public Vector<VM> get_all_children(VM vm,String classname,String methodname,String desc)
  {
    Vector<VM> retval=null;
    ParentTree.TreeNode node=ParentTree.findClassName(classname);
    // Classes unknown to ParentTree get a single-element list holding vm, and this result is not
    // cached.
    if(node==null)
    {
      retval= new Vector<VM>();
      retval.addElement(vm);
    }
    else
    { 
      String full_methodname=classname+"."+methodname+" "+desc;
      // On a cache hit the stored list is returned as is, so its first element is the vm passed
      // when the entry was first built, not necessarily the current vm.
      retval= quick_children.get(full_methodname);
      boolean empty_quick_child_flag=(retval==null);
      if(retval==null)
      {
         retval= new Vector<VM>();
         retval.addElement(vm);
         Vector<ParentTree.TreeNode> treenodes=node.get_children_recursive();
          for(ParentTree.TreeNode treenode: treenodes)
          {
            String classname_2=treenode.get_className();
            // Descendants that lack a visited method with this name and descriptor are skipped, so
            // the list length is 1 plus the number of matching descendants.
            VM vm_1=this.get_VisitedMethod(classname_2,methodname,desc);
            if(vm_1!=null)
            {
              retval.add(vm_1);
            }//end of if(vm_1)
          }//end of for(treenodes_i)
      }//end of if(retval)
      if(empty_quick_child_flag) //only set the quick_children entry if not already set
      {
        Visitations.quick_children.put(full_methodname, retval);
      }
    }//end of if(node)
    return retval;
  }//end of get_all_children()
  
  
  
  /**
   * Returns the same template VM for repeated calls with equal class, method and descriptor,
   * creating it on first use. The template stores "Class.method" as its name and desc separately.
   */
  public VM create_bogus_sink_vm(String classname, String methodname,String desc)
  {
    String full_methodname=classname + "."+methodname;
    String full_name_desc=full_methodname+" "+desc;
    if(this.sink_vms==null)
    {
      this.sink_vms=new Hashtable<String, Visitations.VM>();
    }
    VM vm=this.sink_vms.get(full_name_desc);
    if(vm==null)
    {
      vm = new VM(full_methodname,desc);
      this.sink_vms.put(full_name_desc,vm);
    }
    return vm;
  }//end of create_bogus_sink_vm()
  
  public void print_shortcuts()
  {
    // Because any set size is at least 0, this bound lets every recorded shortcut be printed,
    // including those that reached no sinks.
    final int MIN_SINK_SIZE=-1;
    System.out.println("Taint paths identified from shortcuts\n");
    
    final Collection<Hashtable<MethodNode, VM>> class_collection = 
     this.visitedClasses.values();
   final Iterator<Hashtable<MethodNode, VM> > class_it = class_collection.iterator();
   while(class_it.hasNext()) {
     final Hashtable<MethodNode,VM> class_hash = class_it.next();
     final Collection<VM>vm_collection=class_hash.values();
     final Iterator<VM>vm_it=vm_collection.iterator();
     while(vm_it.hasNext())
     {
       final VM vm_entry_pt=vm_it.next();
       boolean first=true;
       // Only entry points whose debug table exists and is non-empty produce output.
       if(vm_entry_pt.entry_pt_shortcuts_debug!=null && vm_entry_pt.entry_pt_shortcuts_debug.size()!=0)
       {
         Set<VM>keys=vm_entry_pt.entry_pt_shortcuts_debug.keySet();
         for(VM vm_shortcut:keys)
         {
           HashSet<Integer> bitset=vm_entry_pt.entry_pt_shortcuts_debug.get(vm_shortcut);
           for(Iterator<Integer> it=bitset.iterator();it.hasNext();)
           {
           int bits=it.next();
           // Sinks are looked up in the shortcut VM's own call records by the recorded bit
           // pattern; an unmatched pattern yields an empty set.
           HashSet<VM> sinks =vm_shortcut.get_sinks_from_bits(bits);
           if(sinks.size()>MIN_SINK_SIZE)
           {
             // The entry-point header is printed once, before that entry point's first shortcut
             // line.
             if(first)
             {
              first=false;
              System.out.println("\nEntry point: "+ vm_entry_pt.full_method_name+" "
                  +vm_entry_pt.get_formal_params());
             }//end of if(first)
             
             System.out.println("  Stopped at shortcut: "+vm_shortcut.full_method_name+" "
                 +vm_shortcut.get_formal_params());
             System.out.println("    Sinks tainted by shortcut:"+sinks.size());
             for(VM sink_vm:sinks)
             {
                System.out.println("      sink: "+sink_vm.full_method_name+" "+sink_vm.get_formal_params());
             }//end of for(sinks)
           }//end of if(sinks)
           }//end of for(it)
         }//end of for(keys)
       }//end of if(vm.entry_pt_shortcuts)
     }//end of while(vm_it)
   }//end of while(class_it)
    
  }//end of print_shortcuts
  
  public VM create_vm(VerifierClassNode myclassnode, MethodNode methodNode, 
	      Vector <AsmLine> asmLinesOfMethod) {
    return new VM(myclassnode,methodNode,asmLinesOfMethod);
  }

  
  
  /**
   * Registers vm under its class node and method node; a second VM for the same pair replaces the
   * first. The VM must come from the three-argument constructor, since a null class node cannot be
   * a key.
   */
  public void add_vm(VM vm)
  {
    VerifierClassNode myclassnode = vm.get_classnode();
    MethodNode methodNode = vm.get_methodnode();
    Hashtable<MethodNode, VM> visited_methods = this.visitedClasses.get(myclassnode);
	  if (visited_methods == null) {
       Hashtable<MethodNode, VM> vis_methods = new Hashtable<MethodNode, VM>();
       vis_methods.put(methodNode, vm);
       this.visitedClasses.put(myclassnode, vis_methods);
	  }
	  	else {
      visited_methods.put(methodNode, vm);
	  	}

  }//end of add_vm
  /**
   * Builds the VM, which binds the lines to it, and registers it in one step.
   */
  VM create_and_add_vm(VerifierClassNode myclassnode, MethodNode methodNode, 
      Vector <AsmLine> asmLinesOfMethod) {
    VM vm = new VM(myclassnode, methodNode, asmLinesOfMethod);
    this.add_vm(vm);
    return vm;
  }

  
  
  /**
   * Lookup is by exact class node and method node; the called overload throws MsgException itself
   * when either is missing.
   */
  public Vector<AsmLine> getAsmLinesOfMethod(VerifierClassNode myclassnode, MethodNode methodnode)
  throws MsgException
  {
    VM visitedmethod = this.get_VisitedMethod(myclassnode, methodnode);
    if(visitedmethod==null)
    {
      throw new MsgException("get_VisitedMethod returned null");
    }
    return visitedmethod.asmLinesOfMethod;
  }//end of getAsmLinesOfMethod()
  
  /**
   * Snapshot of the visited class nodes; later additions do not show in the returned list.
   */
  public ArrayList <VerifierClassNode> getMyClassNodes ()
  { ArrayList<VerifierClassNode> arraylist=new ArrayList <VerifierClassNode>();
    Enumeration <VerifierClassNode> keys_enum=this.visitedClasses.keys();
    while(keys_enum.hasMoreElements())
    {
      arraylist.add(keys_enum.nextElement());
    }//end of while(keys_enum)
    return arraylist;
  }//end of getMyClassNodes
  
  
  /**
   * Linear scan by exact class name; returns the first match in table order, or null for a null
   * name or an unvisited class.
   */
  public VerifierClassNode getMyClassNode(String classname)
  {
    VerifierClassNode myclassnode=null;
    if(classname!=null)
    {
      Enumeration <VerifierClassNode> myclassnode_keys=this.visitedClasses.keys();
      while(myclassnode==null && myclassnode_keys.hasMoreElements())
      {
        VerifierClassNode node=myclassnode_keys.nextElement();
        if(classname.equals(node.name))
        {
          myclassnode=node;
        }
      }//end of while(elems)
    }//end of if(classname)
    return myclassnode;
  }//end of getMyClassNode
  
  /**
   * Compares only the simple field name against the fields the class node declares; returns null
   * for a null class node or no match.
   */
  FieldNode find_fieldnode_in_classnode (VerifierClassNode classnode,String fieldname_leaf)
  {
    FieldNode retval=null;
    if(classnode!=null)
    {
      for(Object field_obj:classnode.fields)
      {
        FieldNode field_node=(FieldNode)field_obj;
        if(field_node.name.equals(fieldname_leaf))
        {
          retval=field_node;
          break;
        }//end of if(field_node.name)
      }//end of for(field_obj)
    }//end of if(classnode)
    return retval;
  }//end of find_fieldnode_in_classnode()
  
  
  @SuppressWarnings("unchecked")
  private VerifierClassNode find_classnode_having_field(String full_fieldname)
  {
    VerifierClassNode retval=Visitations.fieldname_to_classnode.get(full_fieldname);
    // A null value with the key present is a cached miss, so the search is skipped and null is
    // returned.
    if(retval==null && !Visitations.fieldname_to_classnode.containsKey(full_fieldname))
    {
      // The split is at the first '.', so "Foo.count" gives class "Foo" and field "count"; a name
      // without '.' makes substring throw.
      String classname=full_fieldname.substring(0,full_fieldname.indexOf('.'));
      String fieldname=full_fieldname.substring(full_fieldname.indexOf('.')+1);
      VerifierClassNode classnode=getMyClassNode(classname);
      if(classnode!=null)
      {   
        FieldNode fnode=this.find_fieldnode_in_classnode(classnode, fieldname);
        if(fnode!=null)
        {
          retval=classnode;
        }//end of if(fnode)
        ParentTree.TreeNode treenode;
        // When the class itself does not declare the field, ancestors are searched one ParentTree
        // level at a time, so the nearest declaring ancestor wins; within a level, the first in
        // list order wins.
        if(retval==null && (treenode=ParentTree.findClassName(classname))!=null)
        {
          Vector <ParentTree.TreeNode> node_vec=new Vector <ParentTree.TreeNode>(treenode.get_parents());
          while(retval==null && node_vec.size()>0)
          {
            for(ParentTree.TreeNode node:node_vec)
            {
              String classname_2=node.get_className();
              // An ancestor that was never visited gives a null class node, and
              // find_fieldnode_in_classnode then returns null, so such ancestors are skipped but
              // their parents are still searched.
              VerifierClassNode classnode_2=this.getMyClassNode(classname_2);
              fnode=this.find_fieldnode_in_classnode(classnode_2, fieldname);
              if(fnode!=null)
              {
                retval=classnode_2;
                break;
              }//end of if(fnode)
            }//end of for(node)
            // Moves one level up by replacing the current level with the union of its parents; the
            // loop ends once a level has no parents.
            if(retval==null)
            {
              Vector <ParentTree.TreeNode> parent_list=new Vector <ParentTree.TreeNode>();
              for(ParentTree.TreeNode node:node_vec)
              {
                parent_list.addAll(node.get_parents());
              }//end of for(node)
              node_vec.removeAllElements();
              node_vec.addAll(parent_list);
            }
          }//end of while(node_vec>0)
        }//end of if(retval)
      }//end of if(classnode)
      // Stores the result even when it is null, so an unvisited class or an undeclared field is
      // remembered as a miss.
      Visitations.fieldname_to_classnode.put(full_fieldname,retval);
    }//end of if(retval)
    return retval;
  }//end of find_classnode_having_field()
  
  /**
   * Rewrites the class part to the owner; for example, "Child.x" declared only in Parent yields
   * "Parent.x", and no owner yields null.
   */
  public String find_field(String full_fieldname)
  {
    VerifierClassNode classnode=this.find_classnode_having_field(full_fieldname);
    return (classnode==null?null:classnode.name+"."+full_fieldname.substring(full_fieldname.indexOf('.')+1));
  }//end of find_field()
  

  @SuppressWarnings("unchecked")
  private Vector<VerifierClassNode> find_all_classnodes_having_field(String full_fieldname)
  {
    Vector<VerifierClassNode> retval=Visitations.fieldname_to_classnodes.get(full_fieldname);
    // Same caching rule as find_classnode_having_field: a present key with a null value is a
    // cached miss.
    if(retval==null && !Visitations.fieldname_to_classnodes.containsKey(full_fieldname))
    {
      int index=full_fieldname.indexOf('.');
      String classname=full_fieldname.substring(0,index);
      String fieldname=full_fieldname.substring(index+1);
      VerifierClassNode classnode=getMyClassNode(classname);
      if(classnode!=null)
      {   
        // A visited class always yields a non-null vector here, possibly empty; null is returned
        // only when the named class was never visited.
        retval=new Vector <VerifierClassNode>();
        FieldNode fnode=this.find_fieldnode_in_classnode(classnode, fieldname);
        if(fnode!=null)
        {
          retval.add(classnode);
        }//end of if(fnode)
        ParentTree.TreeNode treenode;
        // When the class itself declares the field, the search stops with that single owner;
        // otherwise every ancestor branch is searched.
        if(retval.size()!=1 && (treenode=ParentTree.findClassName(classname))!=null)
        {
          Vector <ParentTree.TreeNode> node_vec=new Vector <ParentTree.TreeNode>(treenode.get_parents());
          while(node_vec.size()>0)
          {
            // Iterates from the end so that removeElementAt(i) does not shift the entries still to
            // be checked.
            for(int i=node_vec.size()-1;i>=0;i--)
            {
              ParentTree.TreeNode node=node_vec.elementAt(i);
              String classname_2=node.get_className();
              VerifierClassNode classnode_2=this.getMyClassNode(classname_2);
              fnode=this.find_fieldnode_in_classnode(classnode_2, fieldname);
              if(fnode!=null)
              {
                retval.add(classnode_2);
                // Only this branch stops climbing; the other branches in the level keep going, so
                // owners on several branches are all collected.
                node_vec.removeElementAt(i); //we have found the class having the field, so do not search further
              }//end of if(fnode)
            }//end of for(node)
            if(node_vec.size()>0)
            {
              Vector <ParentTree.TreeNode> parent_list=new Vector <ParentTree.TreeNode>();
              for(ParentTree.TreeNode node:node_vec)
              {
                parent_list.addAll(node.get_parents());
              }//end of for(node)
              node_vec.removeAllElements();
              node_vec.addAll(parent_list);
            }
          }//end of while(node_vec>0)
        }//end of if(retval)
      }//end of if(classnode)
      Visitations.fieldname_to_classnodes.put(full_fieldname,retval);
    }//end of if(retval)
    return retval;
  }//end of find_all_classnodes_having_field()
  
  /**
   * Maps each owner class to "Owner.field"; a null owner list becomes an empty vector, so the
   * result is never null.
   */
  public Vector<String> find_all_fields(String full_fieldname)
  {
    Vector<VerifierClassNode>classnodes=this.find_all_classnodes_having_field(full_fieldname);
    Vector<String>retval=new Vector<String>();
    if(classnodes!=null)
    {
     String fieldname_leaf=full_fieldname.substring(full_fieldname.indexOf('.')+1);
     for(VerifierClassNode classnode:classnodes)
     {
       retval.add(classnode.name+"."+fieldname_leaf);
     }//end of for(classnode)
    }//end of if(classnodes)
    return retval;
  }//end of find_all_fields()
  
  /**
   * Tries classnode first; on a miss, searches ancestors of classname level by level through
   * get_VisitedMethod_parent_recurse, which applies the same descriptor matching and scoring.
   */
  public VM get_VisitedMethod_or_parent(String classname,VerifierClassNode classnode,String methodname,String desc)
  {
    VM vm=this.get_VisitedMethod(classnode, methodname, desc);
    if(vm==null)
    {
      ParentTree.TreeNode treenode=ParentTree.findClassName(classname);
      if(treenode!=null)
      {
        Vector<ParentTree.TreeNode> parents=treenode.get_parents();
        vm=this.get_VisitedMethod_parent_recurse(parents,methodname, desc);
      }//end of if(treenode)
    }//end of if(vm==null)
    return vm;
  }//end of get_VisitedMethod_or_parent
  
  /**
   * Checks the class nodes in this level in order and returns the first hit; otherwise it recurses
   * on all their parents, so nearer ancestors win.
   */
  public VM get_VisitedMethod_parent_recurse(Vector<ParentTree.TreeNode>treenodes,String methodname,String desc)
  {
    VM vm=null;
    for(int i=0;vm==null && i<treenodes.size();i++)
    {
      ParentTree.TreeNode treenode=treenodes.elementAt(i);
      // Only nodes flagged as classes are looked up, but parents of every node, class or not, feed
      // the next level.
      if(treenode.is_class())
      {
        vm=this.get_VisitedMethod(treenode.get_className(),methodname,desc);
      }
    }//end of for(treenodes)
    
    // Recursion stops when the parents list is empty, which returns null.
    if(vm==null)
    { 
      Vector<ParentTree.TreeNode> t_nodes=new Vector<ParentTree.TreeNode>();
      for(ParentTree.TreeNode node:treenodes)
      {
        t_nodes.addAll(node.get_parents());
      }//end of for(node)
      if(t_nodes.size()>0) {
        vm=this.get_VisitedMethod_parent_recurse(t_nodes, methodname, desc);
      }
    }//end of if(vm==null)
    return vm;
  }//end of get_VisitedMethod_parent_recurse
  
  /**
   * An unknown method yields an empty vector, while an index at or beyond the line count yields
   * null, so callers must handle both cases.
   */
  public Vector<TypeElem> get_stack_at_instruction_number(String classname,String methodname,String desc,int instruction_number)
  {
    
    Vector<TypeElem> retval= null;
    VM vm=this.get_VisitedMethod(classname,methodname,desc); 
    if(vm==null)
    {
      retval= new Vector<TypeElem>();
    }
    else
    {
      Vector<AsmLine>asmlines=vm.get_asmlines();
      if(instruction_number<asmlines.size())
      {
        AsmLine asmline=asmlines.elementAt(instruction_number);
        retval=asmline.getMergedStackAllElems();
      }//end of if(instruction_number)
    }//end of if(vm)
    return retval;
  }//end of get_stack_at_instruction_number
  
  /**
   * Scores how well the actual argument descriptor fits a formal one: -1 means no fit, and higher
   * means closer. Same-type primitives and exact array types add 2; subtype objects and allowed
   * widenings add 1. For example, actual "(IB)V" against formal "(JI)V" scores 1 + 1 = 2, while
   * the same descriptor scores 4.
   */
  private int param_match_score(String desc_actual,String desc_formal)
  {
    int score=0; /*
                  * that is the return code for matching
                  * return code>0 means that there was a valid score
                  * return code=-1 means that there is a mismatch
                  * 
                  */
    for(int index=0;score!=-1 && index!=-1;)
    {
      // Both descriptors are advanced from the same index, so they must place each parameter at
      // the same position; any offset difference, such as from differing class-name lengths, ends
      // in -1.
      int next_actual=Utils.index_of_next_param(desc_actual,index);
      int next_formal=Utils.index_of_next_param(desc_formal,index);
      if(next_actual!=next_formal) score=-1;
      else if(next_actual==-1)  index=-1;
      else 
      {
        char actual_char=desc_actual.charAt(next_actual);
        char formal_char=desc_formal.charAt(next_formal);
        if(formal_char==actual_char)
        {
          // Object parameters count only when ParentTree.B_extends_A accepts the formal and actual
          // class names; there is no exact-match bonus for objects.
          if(formal_char=='L')
          {
            String obj_actual=desc_actual.substring(next_actual+1,desc_actual.indexOf(';',next_actual));
            String obj_formal=desc_formal.substring(next_formal+1,desc_formal.indexOf(';',next_formal));
            if(ParentTree.B_extends_A(obj_formal,obj_actual)) 
            {
              score++;
            }
            else score=-1;
          }//end of if(formal_char==L)
          else if(formal_char=='[')
          {
            // Skips extra '[' dimensions and, for object elements, captures the element class
            // name, so that arrays with related element classes can still score 1.
            int i=next_actual+1;
            while(desc_actual.charAt(i)=='[') {i++;}
            String actual_obj=null;
            if(desc_actual.charAt(i)=='L') {
              int L_index=i;
              while(desc_actual.charAt(i)!=';') i++;
              actual_obj=desc_actual.substring(L_index+1,i);
            }//end of if(L)
            String actual_str=desc_actual.substring(next_actual,i+1);
            int j=next_formal+1;
            while(desc_formal.charAt(j)=='[') {j++;}
            String formal_obj=null;
            if(desc_formal.charAt(j)=='L') {
              int L_index=j;
              while(desc_formal.charAt(j)!=';') j++;
              formal_obj=desc_formal.substring(L_index+1,j);
            }//end of if(L)
            String formal_str=desc_formal.substring(next_actual,j+1);
            if(actual_str.equals(formal_str)) 
            {
              
              score=score+2;
            }
            else if(actual_obj!=null && formal_obj!=null && ParentTree.B_extends_A(formal_obj,actual_obj))
            {
              score++;
            }
            else score=-1;
          }//end of if(formal_char==[)
          else  //for all primitive types
          {  
            // Identical primitive codes are the closest fit, hence 2 against 1 for a widening.
            score=score+2;
          }
        }//end of if(formal_char)
        else if(actual_char=='B' && formal_char=='I') 
        {
          score++;
        }
        else if(actual_char=='I' && formal_char=='J') 
        {
          score++;
        }
        else if(
            (actual_char=='I' && formal_char=='D') ||
            (actual_char=='J' && formal_char=='D') ||
            (actual_char=='F' && formal_char=='D') 
           )
        {
          score++;
        }
        else if((actual_char=='I' && formal_char=='F') ||
            (actual_char=='B' && formal_char=='F'))
        {
          
          score++;
        }
        else score=-1;
        // Continues the scan from the parameter just compared.
        index=next_actual;
      }//end of else
    }//end of for(index)
    return score;
  }//end of param_match_score
  
  /*
   * The method which does the actual heavy lifting
   */
 public VM get_VisitedMethod(VerifierClassNode myclassnode,String methodname,String desc)
  {
   // The class node must be a key of visitedClasses, as getMyClassNode results are; otherwise
   // hashtable is null and keys() fails.
   VM  retval = null;
   // Keyed by score, so two candidates with equal scores keep only the later one seen in table
   // order.
   Hashtable <Integer,MethodNode> hash_scores=new Hashtable <Integer,MethodNode>();
	 if (myclassnode != null) {
     Hashtable<MethodNode, VM> hashtable = this.visitedClasses.get(myclassnode);
     Enumeration<MethodNode> keys= hashtable.keys();
     // The scan stops at the first direct match, so scoring is used only when no
     // name-and-descriptor match exists.
     while (retval == null && keys.hasMoreElements()) {
       MethodNode methodnode = keys.nextElement();
       if (methodnode.name.equals(methodname)) {
             boolean do_param_scoring=false;
             // A descriptor starting "(*)" matches any parameters and compares only what follows
             // ')'; for example, "(*)V" accepts any same-named method whose descriptor ends in V.
             if(desc.startsWith("(*)"))
             {
                int index=methodnode.desc.indexOf(')')+1;
                int index_1=desc.indexOf(')')+1;
                if(methodnode.desc.substring(index).equals(desc.substring(index_1)))
                {
                  retval=hashtable.get(methodnode);
                }
              }//end of if()
             else if(desc.endsWith(")*"))
             {
               // A descriptor ending ")*" ignores the return type; exact parameter text matches at
               // once, otherwise the method is scored.
               String actual_param=desc.substring(1,desc.indexOf(')'));
               String formal_param=methodnode.desc.substring(1,methodnode.desc.indexOf(')'));
               if(actual_param.equals(formal_param))
               {
                 retval=hashtable.get(methodnode);
               }//end of if(actual_param)
               else
               {
                 do_param_scoring=true;
                  
               }//end of if(actual_param)
             }//end of if(desc.endsWith(")*)
             else if(desc.equals(methodnode.desc))
             {
               retval=hashtable.get(methodnode);
             }
             else
             {
               do_param_scoring=true;
             
             }//end of desc.equal(mehodnode.desc)
             if(do_param_scoring)
             {
               // Scoring compares the whole wildcard-free descriptor; only scores above 0 are kept
               // as candidates.
               int score=this.param_match_score(desc,methodnode.desc);
               if(score>0)
               {
                 hash_scores.put(score,methodnode);
                 
               }//end of if(score)
             }//end of if(do_param)
        	}//end of if(methodnode.name)
		}//end of while(keys.hasMoreElements)
     // Picks the highest-scoring candidate; with no candidate scoring above 0, the result stays
     // null.
     if(retval==null && hash_scores.size()>0)
     {
        MethodNode hi_methodnode=null;
        int hi_score=-1;
        Enumeration <Integer>int_keys=hash_scores.keys();
        while(int_keys.hasMoreElements())
        {
           int score= int_keys.nextElement().intValue();
           if(score>hi_score)
           {
             hi_score=score;
             hi_methodnode=hash_scores.get(score);
           }//end of if(score)
        }//end of while(hash_scores)
        if(hi_methodnode!=null)
        {
          retval=hashtable.get(hi_methodnode);
        }//end of if(hi_methodnode)
     }//end of if(retval)
	  }//end of if(myclassnode)
	  return retval;
  }//end of get_VisitedMethod()
  
  
  
  /**
   * Resolves the class by name first; an unknown class gives a null node, and the overload then
   * returns null.
   */
  public VM get_VisitedMethod(String classname,String methodname,String desc)
  {
    VerifierClassNode myclassnode=this.getMyClassNode(classname);
    return this.get_VisitedMethod(myclassnode, methodname, desc);
  }//end of get_VisitedMethod()
  
  
  
  /**
   * Exact lookup that throws MsgException rather than returning null; the catch re-wraps the inner
   * message with the class and method names.
   */
  public VM get_VisitedMethod(VerifierClassNode classnode,MethodNode methodnode)
   throws MsgException
  {
    try {
    Hashtable <MethodNode,VM> hashtable= this.visitedClasses.get(classnode);
    if(hashtable==null)
    {
      throw new MsgException("Unable to locate hashtable associated with class:"+classnode);
    }
    VM vm= hashtable.get(methodnode);
    if(vm==null)
    {
      throw new MsgException("Unable to locate the VisitedMethod associated with method:"+methodnode.name);
    }

    return vm;
    }
    catch(MsgException ex)
    {
      throw new MsgException("Unable to locate VM associated with class:"+classnode.name+" method:"+methodnode.name+"\n"+ex.toString());
    }
  }//end of get_VisitedMethod()
  
  /**
   * Expects "Class.method (desc)"; for example, "Foo.bar (I)V" splits into "Foo", "bar" and
   * "(I)V". A missing '.' or " (" makes substring throw.
   */
  public VM get_VisitedMethod(String fullname)
  {
    int dot_index=fullname.indexOf(".");
    String classname=fullname.substring(0,dot_index);
    int space_index=fullname.indexOf(" (");
    String methodname=fullname.substring(dot_index+1,space_index);
    String desc=fullname.substring(space_index+1);
    return this.get_VisitedMethod(classname,methodname,desc);
  }//end of get_visitedmethod()
  
  /**
   * Reads the flag from the exactly matched VM; a lookup failure is re-thrown with context.
   */
  public boolean is_uncalled_method(VerifierClassNode classnode, MethodNode methodnode)
   throws MsgException
  {
    try {
    VM vm= this.get_VisitedMethod(classnode, methodnode);
    return vm.uncalled_method;
    }
    catch(MsgException ex)
    {
      throw new MsgException("Unable to determine if:"+classnode.name+"."+methodnode.name+" is a starting point.\n"+ex.toString());
    }
  }//end of is_uncalled_method()
  
  
  /**
   * Reads only returns_taint; unlike get_returns_taint, it ignores returns_taint_always.
   */
  public boolean method_returns_tainted_int(VerifierClassNode classnode,MethodNode methodnode)
  throws MsgException
  {
    try {
      VM vm= this.get_VisitedMethod(classnode, methodnode);
      return vm.returns_taint;
    
    }
    catch(MsgException ex)
    {
      throw new MsgException("Unable to determine if class:"+classnode.name+" method:"+methodnode.name+" returns a tainted int.\n"+ex.toString());
    }
  }//end of method_returns_tainted_int()
  
  /**
   * Requires an exact name and descriptor, with no wildcard or scoring, and stores the hit in
   * current_visited_method for taint_called_method_param.
   */
  public boolean find_and_set_visited_method(String classname,String methodname,String descriptor) //find the method that we are about to enter, using the classname,methodname,descriptor as identifier
  {   
      // Reset first so that a failed lookup leaves no stale selection.
      current_visited_method=null;
      VerifierClassNode myclassnode=null;
      Enumeration <VerifierClassNode> keys =this.visitedClasses.keys();
      while(myclassnode==null && keys.hasMoreElements())
      {
        VerifierClassNode node=keys.nextElement();
        if(node.name.equals(classname))
        {
          myclassnode=node;
        }
      }//end of while()
      if(myclassnode!=null)
      {
        Hashtable <MethodNode, VM> hashtable=this.visitedClasses.get(myclassnode);
        Enumeration <MethodNode>keys_2 =hashtable.keys();
        while(current_visited_method==null && keys_2.hasMoreElements())
        {
          MethodNode methodnode=keys_2.nextElement();
          if(methodnode.name.equals(methodname) && descriptor.equals(methodnode.desc))
          {
            current_visited_method=hashtable.get(methodnode);
          }
        }//end of while()
      }//end of if(myclassnode)
      return current_visited_method!=null;
  }//end of find_and_set_visited_method()
  
  /**
   * Taints the local-variable elements of the selected method's first instruction; returns true
   * only if at least one element was not already tainted, so callers can tell whether anything
   * changed.
   */
  public boolean taint_called_method_param(int param_ordinality)
   throws MsgException
  {
    boolean retval = false;
    Vector<AsmLine> asmline_vec=current_visited_method.asmLinesOfMethod;
    AsmLine asmline=asmline_vec.elementAt(0); //set taint on the LocVars of the first instruction of the method
    // Counts back from the last local: with 4 merged locals, ordinality 0 gives slot 3 and
    // ordinality 3 gives slot 0.
    int index=asmline.getMergedLocalsSize()-param_ordinality-1;
    Vector<TypeElem>vec=asmline.getMergedLocVarElementAt(index);
    // An unset slot means the expected parameter was never recorded there, so MsgException reports
    // the computed index.
    if(vec==null)
    {
      throw new MsgException("Unable to taint the formal parameters of method "+current_visited_method.methodNode.name+
          "\nExpected the parameter to be at local variable:"+index+"\nlocal variable at "+index+" has not been set.");
    }//end of if(vec)
    for(TypeElem type_elem:vec)
    {
      if(!type_elem.isTainted)
      {
        retval=true;
        type_elem.isTainted=true;
      }//end of if(!isTainted)
    }//end of for(elem)
    return retval;
  }//end of taint_called_method_param()
  
  /**
   * Matches the name and then compares the signature with the VM's stored descriptor; a null
   * signature is compared as the empty string. Returns null when the class is null or unvisited,
   * or when nothing matches.
   */
  public MethodNode getMethodNode(VerifierClassNode myclassnode,String methodname,String signature)
  {
    MethodNode found=null;
    if(myclassnode!=null && methodname!=null)
    {
      ArrayList<MethodNode> methods=this.getMethods(myclassnode);
      if(methods!=null)
      {
        Hashtable<MethodNode,VM> hashtable=this.visitedClasses.get(myclassnode);
        if(hashtable!=null)
        {
          String sig=(signature==null?"":signature);
          Enumeration <MethodNode> methodnode_enum= hashtable.keys();
          while(found==null && methodnode_enum.hasMoreElements())
          {
            MethodNode methodnode= methodnode_enum.nextElement();
            if(methodnode.name.equals(methodname))
            {
              VM vm=hashtable.get(methodnode);
              if(sig.equals(vm.formal_params))
              {
                found=methodnode;
              }//end of if(sig)
            }//end of if(name)
          }//end of while(hasmoreElements)
         
        }//end of if(hashtable)
      }//end of if(methods)
    }//end of if(myclassnode)
    return found;
  }//end of getMethodNode()
  
  /**
   * Returns the live value view of the class's table; an unvisited class makes the call fail on
   * the null table.
   */
  public Collection <VM> get_VMs_of_classnode(VerifierClassNode classnode)
  {
    Hashtable<MethodNode,VM> hashtable=this.visitedClasses.get(classnode);
    return hashtable.values();
  }//end of get_VMs_of_classnode()
  
  /**
   * Snapshot of method nodes in table order; empty, never null, for a null or unvisited class.
   */
  @SuppressWarnings("unchecked")
  public ArrayList<MethodNode> getMethods(VerifierClassNode myclassnode)
  {
    ArrayList<MethodNode> arraylist = new ArrayList<MethodNode>();
    if(myclassnode!=null)
    { Hashtable<MethodNode,VM> hashtable=this.visitedClasses.get(myclassnode);
      if(hashtable!=null)
      {
        Enumeration <MethodNode> methodnode_enum=hashtable.keys();          
        while(methodnode_enum.hasMoreElements())
        {
          MethodNode methodnode=methodnode_enum.nextElement();
          arraylist.add(methodnode);
        }//end of elements
      }//end of if(hashtable)
    }//end of if(myclassnode)
    return arraylist;
  }//end of getMethods()
  
  
  /**
   * Adds mark to every visited VM by OR, keeping bits set earlier, and passes the same mark to
   * each VM's class node, once per method of that class.
   */
  public void mark_all_vms(int mark)
  {
    final Collection<Hashtable<MethodNode, VM>> class_collection = this.visitedClasses.values();
    final Iterator<Hashtable<MethodNode, VM> > class_it = class_collection.iterator();
    while(class_it.hasNext()) 
    {
        final Hashtable<MethodNode,VM> class_hash = class_it.next();
        final Collection<VM>vm_collection=class_hash.values();
        final Iterator<VM>vm_it=vm_collection.iterator();
      while(vm_it.hasNext())
      {
        final VM vm=vm_it.next();
        vm.mark=vm.mark | mark;
        vm.classnode.set_mark(mark);
      }//end of while(vm_it)
    }//end of while(class_it)
  
  }//end of mark_all_vms()
  
  /**
   * Only VMs whose mark is still 0 are stamped, so after mark_all_vms with a non-zero mark this
   * changes nothing.
   */
  public void mark_unmarked_vms(int mark)
  {
    final Collection<Hashtable<MethodNode, VM>> class_collection = this.visitedClasses.values();
    final Iterator<Hashtable<MethodNode, VM> > class_it = class_collection.iterator();
    while(class_it.hasNext()) 
    {
        final Hashtable<MethodNode,VM> class_hash = class_it.next();
        final Collection<VM>vm_collection=class_hash.values();
        final Iterator<VM>vm_it=vm_collection.iterator();
      while(vm_it.hasNext())
      {
        final VM vm=vm_it.next();
        if(vm.mark==0)
        {
          vm.mark=vm.mark | mark;
          vm.classnode.set_mark(mark);
        }//end of if(vm)
      }//end of while(vm_it)
    }//end of while(class_it)
  }//end of mark_unmarked_vms()
}//end of Visitations
