/*
 * Shows distributed groups, jobs, calendars, ACLs and properties as a lazily loaded Vaadin tree of
 * Names, with contents read from Hazelcast maps. NameProvider builds each parent's children on
 * demand from five parent-to-child multimaps, filtered by the user's permissions, and caches them
 * per parent. Hazelcast entry listeners drop a changed name's parent from that cache and refresh
 * the tree under the session lock. Captions and tooltips are HTML showing job status, calendar,
 * property, ACL and job-mode markers. setTree must be called before any method that uses the tree
 * or the maps acls, calendars, jobs, jobStatuses and properties, since those stay null until then.
 */
package com.melrelix.web.view.app.data;

import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NameUtils;
import com.melrelix.core.StringUtils;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.property.PropertyValidator;
import com.melrelix.core.security.ACL;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.web.view.app.VaadinUtils;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MapEvent;
import com.hazelcast.core.MultiMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.vaadin.data.provider.AbstractHierarchicalDataProvider;
import com.vaadin.data.provider.HierarchicalQuery;
import com.vaadin.event.CollapseEvent;
import com.vaadin.event.ExpandEvent;
import com.vaadin.event.selection.SelectionListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Grid;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Tree;
import com.vaadin.ui.UI;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

public class NameData
{
	static final Logger logger = LogUtils.getLogger(NameData.class);

	private static final String ICON_ACL="<i class=\"fa fa-shield\"></i>";
	private static final String ICON_ACL_SUFFIX="&ensp;<i class=\"fa fa-shield\"></i>";
	private static final String ICON_CALENDAR="<i class=\"fa fa-calendar\"></i>&ensp;";
	/**
	 * The %s takes the lower-cased job result as an extra CSS class, or an empty string when the
	 * result is UNKNOWN.
	 */
	private static final String ICON_JOB="<i class=\"fa fa-tasks %s\"></i>&ensp;";
	private static final String ICON_PROPERTY="<i class=\"fa fa-code %s\"></i>";
	private static final String ICON_PROPERTY_SUFFIX="&ensp;<i class=\"fa fa-code %s\"></i>";
	private static final String ICON_ACTIVE="<i class=\"fa fa-spinner fa-pulse active\"></i>&ensp;";
	/**
	 * %1$s is the lower-cased mode label used as a CSS class, and %2$s is its localised text.
	 */
	private static final String JOB_MODE_FORMAT="&ensp;<span class=\"bc-job-mode bc-%1$s\">%2$s</span>";

	public enum Property
	{
	CAPTION,
	NAME,
	ACL,
	CALENDAR,
	JOB,
	PROPERTY,
	SORT;
	}

	/**
	 * Pairs each kind of tree item with the FontAwesome icon that getIcon returns.
	 */
	public enum Type
	{
	GROUP(FontAwesome.FOLDER_O),
	ACL(FontAwesome.SHIELD),
	CALENDAR(FontAwesome.CALENDAR),
	JOB(FontAwesome.TASKS),
	PROPERTY(FontAwesome.CODE);

	private Resource icon;

	private Type(Resource icon)
	{
		this.icon=icon;
	}

	public Resource getIcon()
	{
		return icon;
	}
	};

	private static Object[] sortProperties={ Property.SORT };
	private static boolean[] sortDirections={ true };

	/**
	 * tree, treeData and groupListener stay null until setTree runs.
	 */
	private Tree<Name> tree=null;
	private NameProvider treeData=null;
	private GroupListener groupListener=null;
	private Set<SelectListener> selectListeners=new HashSet<SelectListener>();
	private CommandConnection connection;
	private UI ui;
	/**
	 * Each group multimap maps a parent Name to its child Names; getNode reads all five to list a
	 * parent's children.
	 */
	public MultiMap<Name, Name> groups;
	public MultiMap<Name, Name> aclGroups;
	public MultiMap<Name, Name> calendarGroups;
	public MultiMap<Name, Name> jobGroups;
	public MultiMap<Name, Name> propertyGroups;
	/**
	 * acls, calendars, jobs, jobStatuses and properties are assigned in initHazelcastListeners,
	 * not in the constructor.
	 */
	public MultiMap<Name, ACL> acls;
	public IMap<Name, Calendar> calendars;
	public MultiMap<Name, Name> calendarListeners;
	public IMap<URI, ICalendarData> icalendars;
	public IMap<Name, Job> jobs;
	public MultiMap<Name, Name> jobListeners;
	public MultiMap<Name, Name> jobListenerWildcards;
	public IMap<Name, Status> jobStatuses;
	public MultiMap<Name, com.melrelix.core.Property> properties;
	private PropertyValidator propertyValidator;

	public NameData(CommandConnection connection, UI ui)
	{
		this.connection=connection;
		this.ui=ui;

		HazelcastInstance hazelcast=connection.getHazelcast();
		groups=Hazelcast.getGroupTreeMap(hazelcast);
		aclGroups=Hazelcast.getACLGroupMap(hazelcast);
		calendarGroups=Hazelcast.getCalendarGroupMap(hazelcast);
		calendarListeners=Hazelcast.getCalendarJobMap(hazelcast);
		icalendars=Hazelcast.getICalendarMap(hazelcast);
		jobGroups=Hazelcast.getJobGroupMap(hazelcast);
		jobListeners=Hazelcast.getJobListenerMap(hazelcast);
		jobListenerWildcards=Hazelcast.getJobListenerWildcardMap(hazelcast);
		propertyGroups=Hazelcast.getPropertyGroupMap(hazelcast);
		propertyValidator=PropertyValidator.getInstance(hazelcast);
	}

	public CommandConnection getConnection()
	{
		return connection;
	}

	/**
	 * Replaces the five HTML-significant characters with entities so text can go into HTML
	 * captions and tooltips; for example a<b becomes a&lt;b, and null returns null.
	 */
	private static String escapeHtml(String s)
	{
		if (s==null)
			return null;
		StringBuilder sb=new StringBuilder(s.length());
		for (char c: s.toCharArray())
		{
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public UI getUI()
	{
		return ui;
	}

	/**
	 * Wires the provider, the HTML caption, tooltip and style generators, and the expand and
	 * collapse tracking into the tree, then registers the Hazelcast listeners.
	 */
	public void setTree(Tree<Name> tree)
	{
		this.tree=tree;
		tree.setSelectionMode(Grid.SelectionMode.SINGLE);
		treeData=new NameProvider();
		tree.setDataProvider(treeData);
		tree.setContentMode(ContentMode.HTML);
		tree.setItemCaptionGenerator(new CaptionGenerator());
		tree.setItemDescriptionGenerator(new DescriptionGenerator(), ContentMode.HTML);
		tree.setStyleGenerator(new StyleGenerator());
		// Created before ROOT is expanded at the end, so its expand listener is already attached
		// when that expansion happens.
		groupListener=new GroupListener(tree);

		// The intersection cast makes the lambda Serializable, as Vaadin needs for session state.
		// The first selected item, or null when the selection is cleared, goes to every
		// SelectListener.
		tree.addSelectionListener((SelectionListener<Name> & Serializable) event->
		{
			Name name=event.getFirstSelectedItem().orElse(null);
			notifySelectListeners(name);
			// Only selections made in code, such as through select(), scroll the tree; getRowId
			// returns -1 when it cannot place the row, and then no scroll happens.
			if (!event.isUserOriginated())
			{
				int row=treeData.getRowId(name);
				if (row>=0)
				{
					VaadinUtils.update(ui, ()->tree.scrollTo(row));
				}
			}
		});

		initHazelcastListeners();

		tree.expand(new Name[] { Name.ROOT });
	}

	/**
	 * Every listener turns a map event into flushChild or updateChild on the affected name, so the
	 * tree reshapes when items are added or removed. The registration ids are kept for the detach
	 * listener at the end.
	 */
	private void initHazelcastListeners()
	{
		HazelcastInstance hazelcast=connection.getHazelcast();

		// In the groups multimap the key is the parent, so the child comes from the event value;
		// includeValue is true here because that value is needed.
		final String groupsListenerId=groups.addEntryListener(new EntryListener<Name, Name>()
		{
			@Override
			public void entryAdded(EntryEvent<Name, Name> event)
			{
				treeData.flushChild(event.getValue(), false);
			}

			@Override
			public void entryEvicted(EntryEvent<Name, Name> event)
			{
				logger.warn("entry evicted unexpectedly - " + event);
			}

			@Override
			public void entryRemoved(EntryEvent<Name, Name> event)
			{
				// Passing true moves the selection to a neighbour of the removed child.
				treeData.flushChild(event.getOldValue(), true);
			}

			@Override
			public void entryUpdated(EntryEvent<Name, Name> event)
			{
			}

			@Override
			public void mapCleared(MapEvent event)
			{
				logger.warn("map cleared unexpectedly - " + event);
			}

			@Override
			public void mapEvicted(MapEvent event)
			{
				logger.warn("map evicted unexpectedly - " + event);
			}
		}, true);

		acls=Hazelcast.getACLMap(hazelcast);
		final String aclsListenerId=acls.addEntryListener(new EntryListener<Name, ACL>()
		{
			@Override
			public void entryAdded(EntryEvent<Name, ACL> event)
			{
				treeData.flushChild(event.getKey(), false);
			}

			@Override
			public void entryEvicted(EntryEvent<Name, ACL> event)
			{
				logger.warn("entry cleared unexpectedly - " + event);
			}

			@Override
			public void entryRemoved(EntryEvent<Name, ACL> event)
			{
				treeData.flushChild(event.getKey(), true);
			}

			@Override
			public void entryUpdated(EntryEvent<Name, ACL> event)
			{
			}

			@Override
			public void mapCleared(MapEvent event)
			{
				logger.warn("map cleared unexpectedly - " + event);
			}

			@Override
			public void mapEvicted(MapEvent event)
			{
				logger.warn("map evicted unexpectedly - " + event);
			}
		}, false);

		calendars=Hazelcast.getCalendarMap(hazelcast);
		// Only additions and removals change the tree's shape, so updates to a calendar or job are
		// not listened for.
		final String calendarsAddedListenerId=calendars.addEntryListener((EntryAddedListener<Name, Calendar>)event->treeData.flushChild(event.getKey(), false), false);
		final String calendarsRemovedListenerId=calendars.addEntryListener((EntryRemovedListener<Name, Calendar>)event->treeData.flushChild(event.getKey(), true), false);

		jobs=Hazelcast.getJobMap(hazelcast);
		final String jobsAddedListenerId=jobs.addEntryListener((EntryAddedListener<Name, Job>)event->treeData.flushChild(event.getKey(), false), false);
		final String jobsRemovedListenerId=jobs.addEntryListener((EntryRemovedListener<Name, Job>)event->treeData.flushChild(event.getKey(), true), false);

		jobStatuses=Hazelcast.getJobStatusMap(hazelcast);
		// A status change only alters the job's caption icon, so it re-renders that one item
		// rather than flushing the parent node.
		final String jobStatusesListenerId=jobStatuses.addEntryListener((EntryUpdatedListener<Name, Status>)event->treeData.updateChild(event.getKey()), false);

		properties=Hazelcast.getPropertyMap(hazelcast);
		final String propertiesListenerId=properties.addEntryListener(new EntryListener<Name, com.melrelix.core.Property>()
		{
			@Override
			public void entryAdded(EntryEvent<Name, com.melrelix.core.Property> event)
			{
				treeData.flushChild(event.getKey(), false);
			}

			@Override
			public void entryEvicted(EntryEvent<Name, com.melrelix.core.Property> event)
			{
				logger.warn("entry cleared unexpectedly - " + event);
			}

			@Override
			public void entryRemoved(EntryEvent<Name, com.melrelix.core.Property> event)
			{
				treeData.flushChild(event.getKey(), true);
			}

			@Override
			public void entryUpdated(EntryEvent<Name, com.melrelix.core.Property> event)
			{
			}

			@Override
			public void mapCleared(MapEvent event)
			{
				logger.warn("map cleared unexpectedly - " + event);
			}

			@Override
			public void mapEvicted(MapEvent event)
			{
				logger.warn("map evicted unexpectedly - " + event);
			}
		}, false);
		// Removes all eight registrations when the UI detaches, so events stop reaching a dead UI.
		ui.addDetachListener(event->
		{
			groups.removeEntryListener(groupsListenerId);
			acls.removeEntryListener(aclsListenerId);
			calendars.removeEntryListener(calendarsAddedListenerId);
			calendars.removeEntryListener(calendarsRemovedListenerId);
			jobs.removeEntryListener(jobsAddedListenerId);
			jobs.removeEntryListener(jobsRemovedListenerId);
			jobStatuses.removeEntryListener(jobStatusesListenerId);
			properties.removeEntryListener(propertiesListenerId);
		});
	}

	public void refreshAll()
	{
		VaadinUtils.update(ui, ()->treeData.refreshAll());
	}

	public void refreshItem(Name name)
	{
		VaadinUtils.update(ui, ()->treeData.refreshItem(name));
	}

	/**
	 * Determines if a name is a group.
	 * 
	 * @param name The name to look up.
	 * @return True if the name is a group, otherwise false.
	 */
	public boolean isGroup(Name name)
	{
		// A name with entries in any group map is a group. Otherwise jobs and calendars are
		// leaves, and a name with only ACLs or properties still counts as a group. Needs setTree
		// first, because jobs and calendars are null before it.
		if (groups.containsKey(name) || jobGroups.containsKey(name) || calendarGroups.containsKey(name) ||
			aclGroups.containsKey(name) || propertyGroups.containsKey(name))
			return true;

		if (jobs.containsKey(name) || calendars.containsKey(name))
			return false;

		return acls.containsKey(name) || properties.containsKey(name);
	}

	public boolean isGroupEmpty(Name name)
	{
		// True when the name has no children in any group map and no ACLs or properties; jobs and
		// calendars are not checked.
		return !groups.containsKey(name) && !aclGroups.containsKey(name) && !calendarGroups.containsKey(name) &&
			!jobGroups.containsKey(name) && !propertyGroups.containsKey(name) && !acls.containsKey(name) &&
			!properties.containsKey(name);
	}

	public boolean isACL(Name name)
	{
		return name!=null && acls.containsKey(name);
	}

	public boolean isCalendar(Name name)
	{
		return name!=null && calendars.containsKey(name);
	}

	public boolean isJob(Name name)
	{
		return name!=null && jobs.containsKey(name);
	}

	public boolean exists(Name name)
	{
		// Checks jobs, calendars, acls and the job, calendar and ACL group maps.
		return jobs.containsKey(name) || calendars.containsKey(name) || acls.containsKey(name) ||
			jobGroups.containsKey(name) || calendarGroups.containsKey(name) || aclGroups.containsKey(name);
	}

	public Collection<com.melrelix.core.Property> getProperties(Name group, String name)
	{
		return propertyValidator.getProperties(group, name);
	}

	public boolean isProperty(Name name)
	{
		return name!=null && properties.containsKey(name);
	}

	public boolean hasPermission(Name resource, ACL.Permission permission)
	{
		return connection.hasPermission(resource, permission);
	}

	public boolean hasPermission(Name resource, ACL.Permission... permissions)
	{
		return connection.hasPermission(resource, permissions);
	}

	public void select(Name name)
	{
		if (name!=null)
		{
			// Top-level names (isRootGroup) belong to ROOT; other non-groups belong to getGroup().
			// That group and its ancestors are expanded before selecting.
			Name group=isGroup(name)?name:(name.isRootGroup()?Name.ROOT:name.getGroup());
			showGroup(group);
			if (exists(name))
			{
				tree.select(name);
			}
			else
			{
				// If the name no longer exists, selection falls back to the nearest ancestor that
				// is still a group, or to ROOT.
				while (!group.isRoot() && !isGroup(group))
				{
					group=group.isRootGroup()?Name.ROOT:group.getGroup();
				}
				tree.select(group);
			}
		}
		else
		{
			// A null name clears the whole selection.
			for (Name selected: tree.getSelectedItems())
			{
				tree.deselect(selected);
			}
		}
	}

	public Name getSelected()
	{
		Iterator<Name> selected=tree.getSelectedItems().iterator();
		// Single selection mode means at most one item; null when nothing is selected.
		return selected.hasNext()?selected.next():null;
	}

	/**
	 * Determines if a name is visible, that is, are all the groups leading up to it expanded.
	 * 
	 * @param name The name to look up.
	 * @return True if the name is visible, otherwise false.
	 */
	public boolean isVisible(Name name)
	{
		// A group is visible when it and all its ancestors are expanded. A non-group also needs
		// READ permission on itself.
		return isVisible(name, isGroup(name));
	}

	public boolean isVisible(Name name, boolean isGroup)
	{
		Name group=isGroup?name:(name.isRootGroup()?Name.ROOT:name.getGroup());
		if (!groupListener.isGroupVisible(group))
			return false;
		if (isGroup)
			return true;
		return hasPermission(name, ACL.Permission.READ);
	}

	public boolean isGroupVisible(Name group)
	{
		return groupListener.isGroupVisible(group);
	}

	public void showGroup(Name group)
	{
		// Collects the group and each ancestor until getGroup() returns null, then expands them
		// all in one call.
		List<Name> groups=new ArrayList<Name>();
		while (group!=null)
		{
			groups.add(group);
			group=group.getGroup();
		}
		tree.expand(groups);
	}

	public Set<Name> getOpenGroups()
	{
		return groupListener.getVisibleGroups();
	}

	public void addListener(SelectListener listener)
	{
		selectListeners.add(listener);
	}

	public void removeListener(SelectListener listener)
	{
		selectListeners.remove(listener);
	}

	private void notifySelectListeners(Name name)
	{
		// Iterates a copy so a listener can add or remove listeners while it is being notified
		// without breaking the loop.
		for (SelectListener listener: new CopyOnWriteArraySet<SelectListener>(selectListeners))
		{
			listener.nameSelected(name);
		}
	}

	public interface SelectListener
	{
	void nameSelected(Name name);
	}

	/**
	 * Keeps one cached Node per parent, built on the first query for that parent and reused until
	 * flushChild removes it or the filter changes. isInMemory is false, so Vaadin asks this
	 * provider for each parent's children.
	 */
	public class NameProvider extends
		AbstractHierarchicalDataProvider<Name, Filter>
	{
		/**
		 * Answers queries with a null parent, so the tree's single top-level item is ROOT.
		 */
		private Node rootNode=new Node(null, Name.ROOT);
		/**
		 * Kept sorted by Name; getRowId walks these keys in that order to find display rows.
		 */
		private Map<Name, Node> nodes=new TreeMap<Name, Node>();

		@Override
		public int getChildCount(HierarchicalQuery<Name, Filter> query)
		{
			Node node=getNode(query);
			return node.children.size();
		}

		@Override
		public Stream<Name> fetchChildren(
			HierarchicalQuery<Name, Filter> query)
		{
			Node node=getNode(query);
			return node.children.stream();
		}

		@Override
		public boolean hasChildren(Name name)
		{
			// Only the five group maps count here, so a name with only ACLs or properties is
			// offered no expander.
			return groups.containsKey(name) || jobGroups.containsKey(name) || calendarGroups.containsKey(name) ||
				aclGroups.containsKey(name) || propertyGroups.containsKey(name);
		}

		/**
		 * Computes the flattened display row: ROOT is row 0, and each cached node before the name
		 * adds rows. For example, ROOT holds A and B, A is expanded with A1 and A2, and
		 * A.contains(B) is false. For getRowId(B), ROOT is B's parent and getIndex gives 2; A is
		 * expanded and adds 2 more, so the result is 4 (ROOT, A, A1, A2, B).
		 */
		public int getRowId(Name name)
		{
			if (name==null)
				return -1;
			if (name.equals(Name.ROOT))
				return 0;
			Name parent=name.isRootGroup()?Name.ROOT:name.getGroup();
			// An uncached parent has never been fetched, so no row can be computed.
			if (!nodes.containsKey(parent))
				return -1;
			int id=0;
			boolean found=false;
			Name collapsed=null;
			for (Name nodeName: nodes.keySet())
			{
				if (name.compareTo(nodeName)<0)
				{
					break;
				}
				if (name.equals(nodeName))
				{
					break;
				}
				// Once a collapsed node is seen, following keys inside it are skipped because
				// their rows are hidden; the first key outside it clears the marker.
				if (collapsed!=null)
				{
					if (collapsed.contains(nodeName))
						continue;
					collapsed=null;
				}
				Node node=nodes.get(nodeName);
				boolean expanded=tree.isExpanded(nodeName);
				if (!expanded)
					collapsed=nodeName;
				if (nodeName.equals(parent))
				{
					id+=node.getIndex(name);
					found=true;
				}
				else if (nodeName.contains(name))
				{
					// For an expanded ancestor, each of its children sorted before the name adds
					// one row; deeper rows are counted when the loop reaches those children's own
					// keys.
					if (expanded)
					{
						for (Name n: node.children)
						{
							if (name.compareTo(n)<0)
							{
								break;
							}
							id++;
						}
					}
					else
					{
						id++;
					}
				}
				else if (expanded)
				{
					id+=node.children.size();
				}
			}
			return found?id:-1;
		}

		@Override
		public boolean isInMemory()
		{
			return false;
		}

		/**
		 * Runs on Hazelcast listener threads, so it locks the VaadinSession and gives up,
		 * returning false, when the UI has no session. It returns true only when the parent's node
		 * was cached and the parent is expanded, which triggers a full refresh.
		 */
		public boolean flushChild(Name child, boolean selectSibling)
		{
			VaadinSession session=ui.getSession();
			if (session==null)
				return false;
			session.lock();
			try
			{
			Name parent=child.isRootGroup()?Name.ROOT:child.getGroup();
			boolean refresh=false;
			// Removing the cached node makes the next fetch rebuild it from Hazelcast. The removed
			// node still holds the old children, which the sibling search below uses.
			Node node=nodes.remove(parent);
			if (node!=null)
			{
				if (tree.isExpanded(parent))
					refresh=true;
			}
			// The tree leaves an empty root collapsed (at login, or once emptied), so a top-level
			// name added under it expands it.
			if (!refresh && !selectSibling && parent.isRoot() && (node==null || node.children.isEmpty()))
			{
				VaadinUtils.update(ui, ()->tree.expand(Name.ROOT));
			}
			if (refresh)
			{
				NameData.this.refreshAll();
				if (selectSibling)
				{
					boolean selectNext=false;
					Name sibling=null;
					for (Name n: node.children)
					{
						if (n.equals(child))
						{
							if (sibling==null)
							{
								selectNext=true;
							}
							else
							{
								break;
							}
						}
						else
						{
							sibling=n;
							if (selectNext)
							{
								break;
							}
						}
					}
					if (sibling==null)
					{
						sibling=parent;
					}
					Name finalSibling=sibling;
					VaadinUtils.update(ui, ()->tree.select(finalSibling));
				}
			}
			return refresh;
			}
			finally
			{
				session.unlock();
			}
		}

		/**
		 * Re-renders a single item only when its parent's cached node lists it and the parent is
		 * expanded; otherwise the item will be drawn fresh when fetched.
		 */
		public void updateChild(Name child)
		{
			Name parent=child.isRootGroup()?Name.ROOT:child.getGroup();
			Node node=nodes.get(parent);
			if (node==null)
			{
				return;
			}
			if (node.children.contains(child))
			{
				if (tree.isExpanded(parent))
				{
					NameData.this.refreshItem(child);
				}
			}
		}

		/**
		 * A null parent gets rootNode. A cached node is returned unchanged unless setFilter
		 * reports a new filter, which clears it. A new or cleared node is refilled from the five
		 * group maps, keeping only children the user may see.
		 */
		private Node getNode(
			HierarchicalQuery<Name, Filter> query)
		{
			Name parent=query.getParent();
			if (parent==null)
			{
				return rootNode;
			}

			Filter filter=query.getFilter().orElse(null);

			Node node=nodes.get(parent);
			if (node!=null)
			{
				if (!node.setFilter(filter))
				{
					return node;
				}
			}
			else
			{
				node=new Node(filter);
				nodes.put(parent, node);
			}

			// Without READ on the parent the node stays cached and empty.
			if (!hasPermission(parent, ACL.Permission.READ))
				return node;

			for (Name child: groups.get(parent))
			{
				if (hasPermission(child, ACL.Permission.READ))
					node.addChild(child);
			}
			for (Name child: calendarGroups.get(parent))
			{
				// Calendar and job groups are checked against READ and EXECUTE together, unlike
				// the other group kinds.
				if (hasPermission(child, ACL.Permission.READ, ACL.Permission.EXECUTE))
					node.addChild(child);
			}
			for (Name child: jobGroups.get(parent))
			{
				if (hasPermission(child, ACL.Permission.READ, ACL.Permission.EXECUTE))
					node.addChild(child);
			}
			for (Name child: aclGroups.get(parent))
			{
				if (hasPermission(child, ACL.Permission.READ))
					node.addChild(child);
			}
			for (Name child: propertyGroups.get(parent))
			{
				if (hasPermission(child, ACL.Permission.READ))
					node.addChild(child);
			}
			return node;
		}

		private class Node
		{
		private Filter filter;
		/**
		 * A TreeSet keeps children sorted by Name and stores a child found in several group maps
		 * only once.
		 */
		private Set<Name> children=new TreeSet<Name>();

		public Node(Filter filter, Name... children)
		{
			this.filter=filter;
			for (Name child: children)
				this.children.add(child);
		}

		/**
		 * Returns true and clears the children when the new filter differs; a null-safe comparison
		 * makes null to null count as unchanged. A false result tells getNode the cached children
		 * are still valid.
		 */
		public boolean setFilter(Filter filter)
		{
			boolean updateFilter;
			if (this.filter!=null)
				updateFilter=!this.filter.equals(filter);
			else
				updateFilter=this.filter!=filter;
			if (updateFilter)
			{
				this.filter=filter;
				children.clear();
			}
			return updateFilter;
		}

		public boolean addChild(Name child)
		{
			// The filter tests the child's getName() text; rejected children and duplicates both
			// return false.
			if (filter!=null)
			{
				if (!filter.matches(child.getName()))
				{
					return false;
				}
			}
			return children.add(child);
		}

		public boolean removeChild(Name child)
		{
			return children.remove(child);
		}

		/**
		 * Returns a 1-based position, which suits getRowId because the parent's own row comes
		 * before its children. For children A, B, C, getIndex(B) is 2, and an absent child gives
		 * the child count, here 3.
		 */
		private int getIndex(Name child)
		{
			int i=0;
			for (Name c: children)
			{
				i++;
				if (c.equals(child))
				{
					break;
				}
			}
			return i;
		}
		};
	}

	/**
	 * Builds an HTML caption: a job status icon or a calendar icon, then the escaped display name
	 * (ROOT shows as "/"), then property and ACL markers, then a badge when the job mode is not
	 * ENABLED.
	 */
	private class CaptionGenerator implements ItemCaptionGenerator<Name>
	{
		@Override
		public String apply(Name name)
		{
			StringBuilder caption=new StringBuilder();
			if (jobs.containsKey(name))
			{
				Status status=jobStatuses.get(name);
				if (status!=null)
				{
					// An inactive job shows the tasks icon styled by its result, and a running one
					// shows the spinner; a job with no status gets no icon.
					if (status.isInactive())
					{
						Status.Result result=status.getResult();
						if (result!=Status.Result.UNKNOWN)
						{
							caption.append(String.format(ICON_JOB, result
								.toString().toLowerCase()));
						}
						else
						{
							caption.append(String.format(ICON_JOB, ""));
						}
					}
					else
					{
						caption.append(ICON_ACTIVE);
					}
				}
			}
			else if (calendars.containsKey(name))
			{
				caption.append(ICON_CALENDAR);
			}
			caption.append(name.equals(Name.ROOT)?"/":escapeHtml(NameUtils
				.getDisplayName(name.getName())));
			Job.Mode jobMode=Job.Mode.ENABLED;
			Collection<com.melrelix.core.Property> props=properties.get(name);
			if (!props.isEmpty())
			{
				// The _SUFFIX variants add a leading space entity, used once the caption already
				// has text.
				caption.append(caption.length()>0?ICON_PROPERTY_SUFFIX:ICON_PROPERTY);
				for (com.melrelix.core.Property prop: props)
				{
					if (prop.getName().equals(":job-mode"))
					{
						try
						{
							// The value is upper-cased before valueOf, so a lower-case value
							// matches a constant; if several :job-mode properties exist, the last
							// parsable one wins.
							jobMode=Job.Mode.valueOf(prop.getValue().toUpperCase());
						}
						catch (IllegalArgumentException e)
						{
							// ignore
						}
					}
				}
			}
			if (acls.containsKey(name))
			{
				caption.append(caption.length()>0?ICON_ACL_SUFFIX:ICON_ACL);
			}
			if (jobMode!=Job.Mode.ENABLED)
			{
				String s=jobMode.getLabel().toLowerCase();
				caption.append(String.format(JOB_MODE_FORMAT, s, Localise
					.format(s)));
			}
			return caption.toString();
		}
	}

	/**
	 * Builds an HTML tooltip with one line per ACL showing the role and its permission labels, and
	 * bolds roles the current user holds; null when getACLs returns null.
	 */
	private class DescriptionGenerator implements com.vaadin.ui.DescriptionGenerator<Name>
	{
		@Override
		public String apply(Name name)
		{
			Collection<ACL> acls=getACLs(name);
			if (acls==null)
			{
				return null;
			}
			User user=connection.getUser();
			// A TreeSet sorts the lines and drops identical ones.
			Set<String> lines=new TreeSet<String>();
			for (ACL acl: acls)
			{
				if (user.hasUserRole(acl.getUserRole()))
					lines.add(String.format("<b>%s</b> - %s", escapeHtml(String.valueOf(acl.getUserRole())), StringUtils.join(" ", acl
						.getPermissionLabels())));
				else
					lines.add(String.format("%s - %s", escapeHtml(String.valueOf(acl.getUserRole())), StringUtils.join(" ", acl
						.getPermissionLabels())));
			}
			return StringUtils.join("<br>", lines);
		}

		private Collection<ACL> getACLs(Name name)
		{
			return NameData.this.acls.get(name);
		}
	}

	private class StyleGenerator implements com.vaadin.ui.StyleGenerator<Name>
	{
		@Override
		public String apply(Name name)
		{
			// Items whose name has a display name get the bc-aliased style.
			return NameUtils.hasDisplayName(name.getName())?"bc-aliased":null;
		}
	}

	/**
	 * Listens to both expand and collapse events.
	 */
	private class GroupListener implements
		CollapseEvent.CollapseListener<Name>, ExpandEvent.ExpandListener<Name>
	{
		/**
		 * Records every expanded item, even one whose ancestor was later collapsed; isGroupVisible
		 * and getVisibleGroups account for ancestors.
		 */
		Set<Name> visibleGroups=new TreeSet<Name>();

		public GroupListener(Tree<Name> tree)
		{
			tree.addCollapseListener(this);
			tree.addExpandListener(this);
		}

		@Override
		public void itemCollapse(CollapseEvent<Name> event)
		{
			visibleGroups.remove(event.getCollapsedItem());
		}

		@Override
		public void itemExpand(ExpandEvent<Name> event)
		{
			visibleGroups.add(event.getExpandedItem());
		}

		/**
		 * Walks upward: true only when this group and every ancestor down to the top-level group
		 * are recorded as expanded. For example, if A/B stays recorded but A was collapsed, A/B is
		 * not visible.
		 */
		public boolean isGroupVisible(Name group)
		{
			if (!visibleGroups.contains(group))
				return false;
			if (!group.isRootGroup())
				return isGroupVisible(group.getGroup());
			return true;
		}

		public Set<Name> getVisibleGroups()
		{
			// Iterates in Name order and keeps a group only if it is top-level or its parent was
			// already kept, so groups under a collapsed ancestor drop out.
			Set<Name> groups=new TreeSet<Name>();
			for (Name group: visibleGroups)
			{
				if (!group.isRootGroup())
				{
					if (!groups.contains(group.getGroup()))
					{
						continue;
					}
				}
				groups.add(group);
			}
			return groups;
		}
	}
}
