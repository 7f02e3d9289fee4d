/*
 * Shows a job dependency graph in the browser. It builds JavaScript object literals for jobs and
 * their conditions and runs script calls against a client-side network object named by the panel's
 * id. setData wires selection, job definition, job status and job mode listeners, and all of them
 * route into the inner Network. Network keeps the server-side copy of nodes, edges and the
 * selected node, and mirrors each change to the client through execute. Every paint reruns
 * Network.init, which replays the template with the full node and edge arrays and registers the
 * callback that carries client clicks back into handleEvent. setData must be called before the
 * first paint, because init and every execute use data's UI.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.IOUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NameUtils;
import com.melrelix.core.StringUtils;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobModeValidator;
import com.melrelix.core.job.Status;
import com.melrelix.core.security.ACL;
import com.melrelix.web.view.app.VaadinUtils;
import com.melrelix.web.view.app.data.NameData;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.Panel;

import elemental.json.JsonArray;
import elemental.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class JobFlow extends Panel
{
  static final Logger logger=LogUtils.getLogger(JobFlow.class);
  
  /**
   * Maps the event tags sent by the client script to constants; fromTag returns null for a tag
   * that has no constant.
   */
  public static enum Event
  {
    SELECT_NODE("selectNode"),
    SELECT_EDGE("selectEdge"),
    DESELECT_NODE("deselectNode");
    
    /**
     * Filled by the static block below, which runs after all enum constants exist.
     */
    private static Map<String,Event> events=new HashMap();
    static
    {
      for (Event event : Event.values())
        events.put(event.getTag(),event);
    }
    
    private String tag;

    Event(String tag)
    {
      this.tag=tag;
    }
    
    public String getTag()
    {
      return tag;
    }
    
    private static Event fromTag(String tag)
    {
      return events.get(tag);
    }
  }
  
  /**
   * Loaded once for the class from the classpath; it stays null if the resource is missing or
   * cannot be read.
   */
  private static String networkTemplate=null;

  /**
   * The 'a' prefix makes the value start with a letter, since the hex digits alone could start
   * with a digit. The value serves as the component id, the first template argument, the prefix of
   * every client script call and the base of the callback name.
   */
  private String id="a"+Long.toHexString(System.nanoTime());
  private NameData data=null;
  private JobModeValidator jobModeValidator=null;
  private Network network=new Network(); 
  
  static 
  {
    String templateFile="JobFlowTemplate.js";
    try (InputStream in=Thread.currentThread().getContextClassLoader().getResourceAsStream(templateFile))
    {
      // Turns the jf1, jf2 and jf3 markers into positional String.format slots, which init fills
      // with the id, the node array and the edge array in that order. Any other percent sign in
      // the template would be read as a format directive, so it must be written as %%.
      if (in!=null)
        networkTemplate=IOUtils.read(in).replace("jf1","%1$s")
                                        .replace("jf2","%2$s")
                                        .replace("jf3","%3$s");
      else
        Localise.logWarn(logger,"JobFlow template file %s does not exist",templateFile);
    }
    catch (IOException e)
    {
      Localise.logWarn(logger,"could not load %s - %s",templateFile,e.getMessage());
    }
   
  }

  public JobFlow()
  {
    setId(id);
  }
  
  @Override
  public void paintContent(PaintTarget target) throws PaintException
  {
    // Runs on every repaint, so the whole graph and the event callback are sent again each time
    // the panel is painted.
    super.paintContent(target);
    network.init();
  }
  
  public void setData(NameData data)
  {
    this.data=data;
    // The validator comes from data's Hazelcast instance and supplies each job's mode when nodes
    // are built.
    jobModeValidator=JobModeValidator.getInstance(data.getConnection().getHazelcast());

    /////////////////////////////////////////////////////////////////////////
    // Listen for job selection
    /////////////////////////////////////////////////////////////////////////
    data.addListener((Name name)->
                     {
                       //
                       //  If they have deselected OR if they have selected something other than a job, deselect the job
                       //
                       if ((name!=null)&&(data.isJob(name)))
                         selectJob(name);
                       else
                         deselectJob();
                     });
    
    /////////////////////////////////////////////////////////////////////////
    // Listen for changes to job definitions
    /////////////////////////////////////////////////////////////////////////
    final String jobsAddedListenerId=data.jobs.addEntryListener((EntryAddedListener<Name,Job>)(EntryEvent<Name,Job> event)->
                               {
                                 //
                                 //  If the job is connected to any displayed in the network, add it.
                                 //
                                 VaadinUtils.update(data.getUI(),()->jobAdded(event.getKey()));
                               },false);
    
    // Each listener id is kept so the detach listener below can unregister it. The false argument
    // registers without entry values, which is why every handler reads the job again from
    // data.jobs by key.
    final String jobsRemovedListenerId=data.jobs.addEntryListener((EntryRemovedListener<Name,Job>)(EntryEvent<Name,Job> event)->
                               {
                                 //
                                 //  Remove it even if it is not there!
                                 //
                                 VaadinUtils.update(data.getUI(),()->network.removeNode(event.getKey()));
                               },false);
    
    final String jobsUpdatedListenerId=data.jobs.addEntryListener((EntryUpdatedListener<Name,Job>)(EntryEvent<Name,Job> event)->
                               {
                                 //
                                 //  Update the conditions OR add it
                                 //
                                 VaadinUtils.update(data.getUI(),()->jobUpdated(event.getKey(),false));
                               },false);

    // Status changes pass statusOnly true, so they only refresh a node that is already shown and
    // never add one.
    final String jobStatusesListenerId=data.jobStatuses.addEntryListener((EntryUpdatedListener<Name,Status>)(EntryEvent<Name,Status> event)->
                                  {
                                    //
                                    //  Update the status
                                    //
                                    VaadinUtils.update(data.getUI(),()->jobUpdated(event.getKey(),true));
                                  },false);
    
    // Mode changes arrive as a name and are applied to every displayed node that name contains.
    final JobModeValidator.JobModeListener jobModeListener=(Name name)->VaadinUtils.update(data.getUI(),()->groupUpdated(name));
    jobModeValidator.addActionListener(jobModeListener);
    // Unregisters the four map listeners and the mode listener when the UI detaches, so they stop
    // calling into this component.
    data.getUI().addDetachListener(event->
                                   {
                                     data.jobs.removeEntryListener(jobsAddedListenerId);
                                     data.jobs.removeEntryListener(jobsRemovedListenerId);
                                     data.jobs.removeEntryListener(jobsUpdatedListenerId);
                                     data.jobStatuses.removeEntryListener(jobStatusesListenerId);
                                     jobModeValidator.removeActionListener(jobModeListener);
                                   });
  }
  
   /////////////////////////////////////////////////////////////////////////
   // Methods used by the listeners to update the network
   /////////////////////////////////////////////////////////////////////////
  
  private void jobAdded(Name name)
  {
    // The job may have been removed again before this runs, so a null lookup is ignored.
    Job job=data.jobs.get(name);
    if (job!=null)
    {            
      /////////////////////////////////////////////////////////////////////////
      // Add a NEW node if the job is connected to any displayed in the network
      /////////////////////////////////////////////////////////////////////////
      boolean connected=false;
      // A new job is shown only when one of its upstream or downstream jobs is already displayed.
      // addJob then pulls in the rest of what it connects to.
      for (Name n : getConnectedJobs(job))
      {
        if (network.containsNode(n))
        {
          connected=true;
          break;
        }
      }
      if (connected)
        addJob(job);      
    }
  }
  
  private void jobUpdated(Name name, boolean statusOnly)
  {
    // A displayed job is refreshed in place. A job that is not displayed is considered only for
    // definition changes, and is added once it links to a displayed node.
    if (network.containsNode(name))
    {
      /////////////////////////////////////////////////////////////////////////
      // Only update the values if its already in the network
      /////////////////////////////////////////////////////////////////////////
      network.updateNode(name,statusOnly);
      // Only one missing neighbour is added here. addJob then recurses through that neighbour's
      // own connections, so everything reachable from it that is not yet shown appears too,
      // subject to the permission check in addJob.
      if (!statusOnly)
      {
        //
        //  Add the first connected job not yet in the network
        //
        for (Name n : getConnectedJobs(data.jobs.get(name)))
        {
          if (!network.containsNode(n))
          {
            addJob(data.jobs.get(n));
            break;
          }
        }
      }
    }
    else if (!statusOnly)
    {
      //
      //  If the job is connected to any node currently in the network, add this node
      //
      for (Name n : getConnectedJobs(data.jobs.get(name)))
      {
        if (network.containsNode(n))
        {
          addJob(data.jobs.get(name));
          break;
        }      
      }      
    }
  }
  
  private void groupUpdated(Name group)
  {
    /////////////////////////////////////////////////////////////////////////
    // Update any nodes affected
    /////////////////////////////////////////////////////////////////////////
    for (Node node : network.getNodes())
    {
      Name name=node.getName();
      // Each matching node is rebuilt with nodeOnly true, so only its label, title and group are
      // compared and resent, never its edges.
      if (group.contains(name))
        network.updateNode(name,true);
    }
  }
  
  /////////////////////////////////////////////////////////////////////////
  // Called when a job is selected
  /////////////////////////////////////////////////////////////////////////
  
  public void selectJob(Name name)
  {
    //
    //  If single job selected (and not in the current network); remove the current network first
    //
    if ((name==null)||(data.hasPermission(name,ACL.Permission.READ,ACL.Permission.EXECUTE)))
    {
      // A job outside the current network replaces it: the graph is cleared, rebuilt from this
      // job's connections and fitted to the view. A job that is already shown just becomes
      // selected.
      Job job=data.jobs.get(name);
      if ((job!=null)&&(!network.containsNode(name)))
      {
        network.clear();
        addJob(job);
        network.showAll();
      }
      // Does nothing if this name is already the selected node.
      network.selectNode(name);
    }
    else
      network.deselectNode();
  }
  
  private void addJob(Job job)
  {
    Name jobName=job.getName();
    // addNode returns false for a name that is already shown. This stops the recursion, so cycles
    // in the conditions cannot loop forever.
    if (network.addNode(job))
    {
      // Without READ or EXECUTE permission the job itself is drawn, but its neighbours are not
      // explored.
      if (data.hasPermission(jobName,ACL.Permission.READ,ACL.Permission.EXECUTE))
      {
        for (Name name : getConnectedJobs(job))
        {
          Job j=data.jobs.get(name);
          // A condition target with no job definition is drawn as a placeholder node built from
          // its name alone.
          if (j!=null)
            addJob(j);
          else
          {
            // The node may have been deleted
            network.addNode(name);
          }
        }
      }
    }
  }
  
  /////////////////////////////////////////////////////////////////////////
  // Called when the selection is cleared
  /////////////////////////////////////////////////////////////////////////
  
  public void deselectJob()
  {
    network.deselectNode();
  }
  
  /**
   * Combines the jobs this job's conditions refer to with the jobs registered in data.jobListeners
   * for this job, so the graph is followed in both directions. The set keeps a job named by both
   * sources only once.
   */
  private Set<Name> getConnectedJobs(Job job)
  {
    //
    //  Analyse the conditions for the connected jobs
    //
    Set<Name> names=new HashSet();
    for (Condition condition : job.getConditions())
    {
      names.add(condition.getJob());
    }
    
    //
    //  Add the jobs that listen for this jobs status changes
    //
    names.addAll(data.jobListeners.get(job.getName()));
    
    return names;
  }
  
  private static String jsString(Object value)
  {
    String s=String.valueOf(value);
    StringBuilder sb=new StringBuilder(s.length()+16);
    for (char c : s.toCharArray())
    {
      switch (c)
      {
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '<': sb.append("\\u003C"); break;
        case '>': sb.append("\\u003E"); break;
        default:
          if ((c<0x20)||(c==0x2028)||(c==0x2029))
            sb.append(String.format("\\u%04X",(int)c));
          else
            sb.append(c);
      }
    }
    return sb.toString();
  }
  
  private abstract class NetworkObject
  {
    public abstract String asObject();
    /**
     * Returns the object literal, so StringUtils.join in asArray can join nodes and edges
     * directly.
     */
    @Override
    public String toString()
    {
      return asObject();
    }
  }
  
  /**
   * One graph node: its literal, plus the edges from its own conditions. Equality and ordering go
   * by name only.
   */
  private class Node extends NetworkObject implements Comparable<Node>
  {
    Name name;
    String object;
    Set<Edge> edges=new HashSet();

    public Node(Job job)
    {
      //
      //  Nodes
      //
      name=job.getName();
      // The literal is built once here, and updateNode compares it as a string to detect a visible
      // change.
      StringBuilder sb=new StringBuilder("{");
      sb.append("id: '").append(jsString(name));
      sb.append("', label: '").append(jsString(name.getName()));
      String title=NameUtils.getDisplayName(name);
      String group=null;
      
      // The group selects the node's style on the client. Enabled jobs get a group from their last
      // result, disabled and bypassed jobs get their mode, and any other mode leaves the group
      // out.
      switch (jobModeValidator.getMode(name).getMode())
      {  
        case ENABLED:
          // Read without a null check, so every enabled job is expected to have an entry in
          // jobStatuses.
          Status status=data.jobStatuses.get(name);
          switch (status.getResult())
          {
            case SUCCESS:
              group="success";
              title+=" success";
              break;
            case ERROR:
              group="error";
              title+=" error";
              break;
            case MISSED:
              group="error";
              title+=" missed";
              break;
            case KILLED:
              group="error";
              title+=" killed";
              break;
            case EXCEPTION:
              group="error";
              title+=" exception";
              break;
            // For UNKNOWN the group depends only on whether the status is active, and the title
            // gets no suffix.
            case UNKNOWN:
              if (status.isActive())
              {
                group="active";
                break;
              }
              else
              {
                group="enabled";
                break;
              }
            default:
              break;                 
          }
          break;
        case DISABLED:
          group="disabled";
          title+=" disabled";
          break;
        case BYPASS:
          group="bypass";
          title+=" bypass";
          break;
        default:
          break;        
      } 
      
      // Suffixes are added in a fixed order, so an enabled successful job with both a calendar and
      // a schedule gets the group success_calendar_scheduled. Without a base group, no suffix is
      // added.
      if (group!=null)
      {
        if (job.hasCalendar())
          group+="_calendar";
        if (job.hasSchedule())
          group+="_scheduled";
      }
      
      sb.append("', title: '").append(jsString(title));
      if (group!=null)
        sb.append("', group: '").append(group);
      sb.append("'}");
      object=sb.toString();
      
      //
      //  Edges
      //
      for (Condition condition : job.getConditions())
      {
        // One edge per condition, owned by this node.
        edges.add(new Edge(name,condition));
      }
    }
    
    /**
     * Builds a placeholder node from a name alone, used for a condition target with no job
     * definition.
     */
    public Node(Name name)
    {
      //
      //  Nodes
      //
      this.name=name;
      StringBuilder sb=new StringBuilder("{");
      sb.append("id: '").append(jsString(name));
      sb.append("', label: '");
      // A plain name shows name.getName(), and a wildcard in the root group shows the whole name.
      // Any other wildcard shows its group (whole if that group is the root, otherwise the group's
      // getName()), then /, then name.getName().
      if (!name.isWildcard())
        sb.append(jsString(name.getName()));
      else if (name.isRootGroup())
        sb.append(jsString(name));
      else
      {
        Name group=name.getGroup();
        if (group.isRootGroup())
          sb.append(jsString(group));
        else
          sb.append(jsString(group.getName()));
        sb.append("/").append(jsString(name.getName()));
      }
      
      sb.append("', title: '").append(jsString(NameUtils.getDisplayName(name)));
      // A non-wildcard name with no job gets " missing" added to its title and the missing group.
      // The title's quote is closed by the group append.
      if ((!data.isJob(name))&&(!name.isWildcard()))
      {
        sb.append(" missing");
        sb.append("', group: '").append("missing");
      }
      sb.append("'}");
      object=sb.toString();
    }

    public String getId()
    {
      return name.toString();
    }
    
    public Name getName()
    {
      return name;
    }
    
    public boolean hasEdges()
    {
      return !edges.isEmpty();
    }
    
    public Set<Edge> getEdges()
    {
      return edges;
    }
    
    @Override
    public String asObject()
    {
      return object;
    }
    
    @Override
    public int hashCode()
    {
      return id.hashCode();
    }
    
    @Override
    public boolean equals(Object obj)
    {
      if (this==obj)
        return true;
      if (!(obj instanceof Node))
        return false;
      // Equal exactly when the names compare equal.
      return compareTo((Node)obj)==0;
    }
    
    @Override
    public int compareTo(Node that)
    {
      return this.name.compareTo(that.name);
    } 
  }
  
  /**
   * An edge from a condition's job to the job that owns the condition.
   */
  private class Edge extends NetworkObject implements Comparable<Edge>
  {
    private String id;
    private String object;

    public Edge(Name name, Condition condition)
    {
      //
      //  Edges
      //
      Name target=condition.getJob();
      String title=condition.toString(true,true);
      // The id is the owning job's name, then ->, then the hash of the condition's full text; for
      // job J and a text hashing to 42 it is J->42. handleEvent recovers the owning job by cutting
      // the id at ->. Two conditions with identical text on one job get the same id and count as
      // one edge in the sets.
      id=name+"->"+title.hashCode();
      
      StringBuilder sb=new StringBuilder("{");
      sb.append("id: '").append(jsString(id));
      sb.append("', to: '").append(jsString(name));
      sb.append("', from: '").append(jsString(target));
      sb.append("', title: '").append(jsString(title));
      
      Status.Result result=condition.getResult();
      // SUCCESS edges are green and the failure results are red. Any other result, or no result,
      // keeps the client's default colour.
      if (result!=null)
      {
        switch (result)
        {
          case SUCCESS:
            sb.append("', color: '").append("#00B96F");
            break;
          case ERROR:
          case MISSED:
          case KILLED:
          case EXCEPTION:
          case FAILED:
            sb.append("', color: '").append("#FF3F50");
            break;          
        }
      }
      
      // Conditions of type ANY are drawn dashed.
      if (condition.getType()==Condition.Type.ANY)
        sb.append("', dashes: true}");                 
      else
        sb.append("'}");
      object=sb.toString();
    }
    
    public String getId()
    {
      return id;
    }
    
    @Override
    public String asObject()
    {
      return object;
    }
    
    @Override
    public int hashCode()
    {
      return id.hashCode();
    }
    
    @Override
    public boolean equals(Object obj)
    {
      if (this==obj)
        return true;
      if (!(obj instanceof Edge))
        return false;
      return compareTo((Edge)obj)==0;
    }
    
    @Override
    public int compareTo(Edge that)
    {
      return this.id.compareTo(that.id);
    } 
  }
  
  /**
   * Server-side copy of what the client graph shows: nodes by name, all edges, and the selected
   * node. Each change method updates these collections and issues the matching script call, so the
   * two stay aligned while every change goes through here.
   */
  private class Network
  {
    private Map<Name,Node> nodes=new HashMap();
    private Set<Edge> edges=new HashSet();
    private Name selectedNode=null;

    public void init()
    {
      execute(networkTemplate,id,asArray(nodes.values()),asArray(edges));
      // Registers a browser function named id_event. Its first argument is an event tag and its
      // second a parameters object, and both are passed to handleEvent.
      VaadinUtils.update(data.getUI(),()->
             JavaScript.getCurrent().
               addFunction
                ((id+"_event"),
                 (JavaScriptFunction & Serializable)(JsonArray arguments)->
                   handleEvent(Event.fromTag(arguments.getString(0)),arguments.getObject(1)))
            );
      
      if (selectedNode!=null)
      {
        //  Reselect the previously selected node
        Name name=selectedNode;
        // Cleared first because selectNode skips a name equal to selectedNode. After a repaint the
        // client has lost its selection and must be told again.
        selectedNode=null;
        selectNode(name);
      }
    }
    
    public void clear()
    {
      // Sends nothing when no node is shown.
      if (!nodes.isEmpty())
      {
        execute("%s.data.edges.clear()",id);
        execute("%s.data.nodes.clear()",id);
        nodes.clear();
        edges.clear();
        selectedNode=null;
      }
    }
    
    /////////////////////////////////////////////////////////////////////////
    // Public node methods
    /////////////////////////////////////////////////////////////////////////
    
    public boolean addNode(Job job)
    {
      Name name=job.getName();
      boolean exists=nodes.containsKey(name);
      if (!exists)
        addNodes(new Node(job));
      // True only when the node was newly added.
      return !exists;
    }
    
    public boolean addNode(Name name)
    {
      boolean exists=nodes.containsKey(name);
      if (!exists)
        addNodes(new Node(name));
      return !exists;
    }
    
    private void addNodes(Node ... nodes)
    {
      for (Node node : nodes)
      {
        this.nodes.put(node.getName(),node);
        edges.addAll(node.getEdges());
      }
      // Node literals are sent first, then the edges those nodes own.
      execute("%s.nodes.add(%s);",id,asArray(nodes));
      
      //
      //  Add the edges of the new nodes
      //
      Set<Edge> edges=new HashSet();
      for (Node node : nodes)
        edges.addAll(node.getEdges());
      addEdges(edges);
    }
    
    public Collection<Node> getNodes()
    {
      return nodes.values();
    }
    
    public boolean containsNode(Name name)
    {
      return nodes.containsKey(name);
    }
    
    public boolean removeNode(Name name)
    {
      Node node=nodes.remove(name);
      if (node!=null)
      {
        // Removes only the edges built from the removed node's own conditions.
        edges.removeAll(node.getEdges());
        removeNodes(node);
      }
      return node!=null;
    }
    
    private void removeNodes(Node ... nodes)
    {
      execute("%s.nodes.remove(%s);",id,asArray(nodes));
      Set<Edge> edges=new HashSet();
      for (Node node : nodes)
        edges.addAll(node.getEdges());
      removeEdges(edges);
    }
    
    public void updateNode(Name name, boolean nodeOnly)
    {
      // Rebuilds the node from the current job definition; Node(Job) needs data.jobs to still hold
      // the job.
      updateNode(new Node(data.jobs.get(name)),nodeOnly);
    }
    
    private void updateNode(Node node, boolean nodeOnly)
    {
      Name name=node.getName();
      Node currentNode=nodes.get(name);
      if (currentNode==null)
      {
        logger.warn("updateNode called for unknown node - {}",name.toString());
        return;
      }
      // Only a changed literal is sent, so status events with no visible effect produce no script.
      if (!node.asObject().equals(currentNode.asObject()))
      {
        nodes.put(name,node);
        execute("%s.nodes.update(%s);",id,node.asObject());
      }
      
      if (!nodeOnly)
      {
        //
        //  Now process the edges - remove any that are no longer applicable
        //  but keep the others - these are in the same state as anything new
        //
        Set<Edge> add=new HashSet();
        // Edges are compared by id. With old edges {A,B} and new {B,C}, B is taken out of remove
        // as unchanged and C goes to add, leaving remove as {A}. The client and the edges set then
        // drop A and gain C.
        Set<Edge> remove=new HashSet(currentNode.getEdges());
        for (Edge edge : node.getEdges())
        {
          if (!remove.remove(edge))
            add.add(edge);
        }
        if (!remove.isEmpty())
          removeEdges(remove);
        if (!add.isEmpty())
          addEdges(add);
        edges.removeAll(remove);
        edges.addAll(add);
        // The new node is stored so its edge set matches what was just sent.
        if ((!remove.isEmpty())||(!add.isEmpty()))
          nodes.put(name,node);
      }
    }
    
    public void selectNode(Name name)
    {
      // Null deselects, and the current selection is a no-op. A name that is not shown clears any
      // existing selection.
      if (name==null)
        deselectNode();
      else if (!name.equals(selectedNode))
      {
        if (nodes.containsKey(name))
        {
          selectedNode=name;
          // The name sits inside quotes in the script, so it goes through jsString.
          execute("%s.network.setSelection({nodes:['%s'],edges:[]},{unselectAll:true, highlightEdges:false});",id,jsString(name));
        }
        else if (selectedNode!=null)
          deselectNode();
      }
    }
    
    public void deselectNode()
    {
      // Sends a script only when something was selected.
      if (selectedNode!=null)
      {
        selectedNode=null;
        execute("%s.network.unselectAll();",id);
      }
    }
    
    public void showAll()
    {
      execute("%s.network.fit();",id);
    }
    
    /////////////////////////////////////////////////////////////////////////
    // Private edge methods
    /////////////////////////////////////////////////////////////////////////
   
    private void addEdges(Set<Edge> edges)
    {
      execute("%s.edges.add(%s);",id,asArray(edges));
    }
    
    private void removeEdges(Set<Edge> edges)
    {
      execute("%s.edges.remove(%s);",id,asArray(edges));
    }
    
    /////////////////////////////////////////////////////////////////////////
    // Event handling
    /////////////////////////////////////////////////////////////////////////
    
    private void handleEvent(Event event, JsonObject params)
    {
      // Node events take the first selected node, or null when the client selection is empty. An
      // edge click selects the node that owns the edge, taken from the edge id before ->, and the
      // client selection moves to that node.
      switch (event)
      {
        case SELECT_NODE:
        case DESELECT_NODE:         
          JsonArray nodes=params.getArray("nodes");
          selectedNode=nodes.length()>0?Name.parse(nodes.getString(0)):null;
          break;
          
        case SELECT_EDGE:
          String edge=params.getArray("edges").getString(0);
          selectedNode=Name.parse(edge.substring(0,edge.indexOf("->")));
          execute("%s.network.setSelection({nodes:['%s'],edges:[]},{unselectAll:true, highlightEdges:false});",id,jsString(selectedNode));
          break;
          
        default:
          Localise.logError(logger,"unsupported event received - %s",event.getTag());
          return;
      }
      // selectedNode is set before data.select. When the selection listener calls back into
      // selectJob for a displayed job, selectNode then finds it already selected and sends no
      // script.
      data.select(selectedNode);
    }
    
    /////////////////////////////////////////////////////////////////////////
    // Private utilities
    /////////////////////////////////////////////////////////////////////////
    
    private String asArray(Collection<? extends NetworkObject> objects)
    {
      // Wraps the joined literals in brackets; an empty collection gives a bracket pair with only
      // whitespace inside.
      return "[\n  "+StringUtils.join(",\n  ",objects)+"\n]";
    }
    
    private String asArray(NetworkObject ... objects)
    {
      return "[\n  "+StringUtils.join(",\n  ",objects)+"\n]";
    }
    
    private void execute(String format,String ... args)
    {
      // Arguments are inserted unchanged, so any text placed inside quotes must already have gone
      // through jsString.
      String script=String.format(format,(Object[])args);
      logger.debug(script);
      // Every client update is handed to VaadinUtils.update with data's UI.
      VaadinUtils.update(data.getUI(),()->JavaScript.getCurrent().execute(script));
    }
  }
}
