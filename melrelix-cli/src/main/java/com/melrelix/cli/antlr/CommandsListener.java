package com.melrelix.cli.antlr;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link CommandsParser}.
 */
public interface CommandsListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobHistoryClear}.
	 * @param ctx the parse tree
	 */
	void enterJobHistoryClear(CommandsParser.JobHistoryClearContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobHistoryClear}.
	 * @param ctx the parse tree
	 */
	void exitJobHistoryClear(CommandsParser.JobHistoryClearContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#queueList}.
	 * @param ctx the parse tree
	 */
	void enterQueueList(CommandsParser.QueueListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#queueList}.
	 * @param ctx the parse tree
	 */
	void exitQueueList(CommandsParser.QueueListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#userLicense}.
	 * @param ctx the parse tree
	 */
	void enterUserLicense(CommandsParser.UserLicenseContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#userLicense}.
	 * @param ctx the parse tree
	 */
	void exitUserLicense(CommandsParser.UserLicenseContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#calendarChanges}.
	 * @param ctx the parse tree
	 */
	void enterCalendarChanges(CommandsParser.CalendarChangesContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#calendarChanges}.
	 * @param ctx the parse tree
	 */
	void exitCalendarChanges(CommandsParser.CalendarChangesContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#configChanges}.
	 * @param ctx the parse tree
	 */
	void enterConfigChanges(CommandsParser.ConfigChangesContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#configChanges}.
	 * @param ctx the parse tree
	 */
	void exitConfigChanges(CommandsParser.ConfigChangesContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#aclList}.
	 * @param ctx the parse tree
	 */
	void enterAclList(CommandsParser.AclListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#aclList}.
	 * @param ctx the parse tree
	 */
	void exitAclList(CommandsParser.AclListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#calendarList}.
	 * @param ctx the parse tree
	 */
	void enterCalendarList(CommandsParser.CalendarListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#calendarList}.
	 * @param ctx the parse tree
	 */
	void exitCalendarList(CommandsParser.CalendarListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#propertyDiff}.
	 * @param ctx the parse tree
	 */
	void enterPropertyDiff(CommandsParser.PropertyDiffContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#propertyDiff}.
	 * @param ctx the parse tree
	 */
	void exitPropertyDiff(CommandsParser.PropertyDiffContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#calendarDelete}.
	 * @param ctx the parse tree
	 */
	void enterCalendarDelete(CommandsParser.CalendarDeleteContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#calendarDelete}.
	 * @param ctx the parse tree
	 */
	void exitCalendarDelete(CommandsParser.CalendarDeleteContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobShow}.
	 * @param ctx the parse tree
	 */
	void enterJobShow(CommandsParser.JobShowContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobShow}.
	 * @param ctx the parse tree
	 */
	void exitJobShow(CommandsParser.JobShowContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#password}.
	 * @param ctx the parse tree
	 */
	void enterPassword(CommandsParser.PasswordContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#password}.
	 * @param ctx the parse tree
	 */
	void exitPassword(CommandsParser.PasswordContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#userList}.
	 * @param ctx the parse tree
	 */
	void enterUserList(CommandsParser.UserListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#userList}.
	 * @param ctx the parse tree
	 */
	void exitUserList(CommandsParser.UserListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#debugOnOff}.
	 * @param ctx the parse tree
	 */
	void enterDebugOnOff(CommandsParser.DebugOnOffContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#debugOnOff}.
	 * @param ctx the parse tree
	 */
	void exitDebugOnOff(CommandsParser.DebugOnOffContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#hostAclChanges}.
	 * @param ctx the parse tree
	 */
	void enterHostAclChanges(CommandsParser.HostAclChangesContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#hostAclChanges}.
	 * @param ctx the parse tree
	 */
	void exitHostAclChanges(CommandsParser.HostAclChangesContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobCmd}.
	 * @param ctx the parse tree
	 */
	void enterJobCmd(CommandsParser.JobCmdContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobCmd}.
	 * @param ctx the parse tree
	 */
	void exitJobCmd(CommandsParser.JobCmdContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#propertyListChange}.
	 * @param ctx the parse tree
	 */
	void enterPropertyListChange(CommandsParser.PropertyListChangeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#propertyListChange}.
	 * @param ctx the parse tree
	 */
	void exitPropertyListChange(CommandsParser.PropertyListChangeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#hostAclDiff}.
	 * @param ctx the parse tree
	 */
	void enterHostAclDiff(CommandsParser.HostAclDiffContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#hostAclDiff}.
	 * @param ctx the parse tree
	 */
	void exitHostAclDiff(CommandsParser.HostAclDiffContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#icalendarRefresh}.
	 * @param ctx the parse tree
	 */
	void enterIcalendarRefresh(CommandsParser.IcalendarRefreshContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#icalendarRefresh}.
	 * @param ctx the parse tree
	 */
	void exitIcalendarRefresh(CommandsParser.IcalendarRefreshContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobImage}.
	 * @param ctx the parse tree
	 */
	void enterJobImage(CommandsParser.JobImageContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobImage}.
	 * @param ctx the parse tree
	 */
	void exitJobImage(CommandsParser.JobImageContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#announcement}.
	 * @param ctx the parse tree
	 */
	void enterAnnouncement(CommandsParser.AnnouncementContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#announcement}.
	 * @param ctx the parse tree
	 */
	void exitAnnouncement(CommandsParser.AnnouncementContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#directoryPrint}.
	 * @param ctx the parse tree
	 */
	void enterDirectoryPrint(CommandsParser.DirectoryPrintContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#directoryPrint}.
	 * @param ctx the parse tree
	 */
	void exitDirectoryPrint(CommandsParser.DirectoryPrintContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobMonthlySchedule}.
	 * @param ctx the parse tree
	 */
	void enterJobMonthlySchedule(CommandsParser.JobMonthlyScheduleContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobMonthlySchedule}.
	 * @param ctx the parse tree
	 */
	void exitJobMonthlySchedule(CommandsParser.JobMonthlyScheduleContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#calendarCopy}.
	 * @param ctx the parse tree
	 */
	void enterCalendarCopy(CommandsParser.CalendarCopyContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#calendarCopy}.
	 * @param ctx the parse tree
	 */
	void exitCalendarCopy(CommandsParser.CalendarCopyContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#changeShow}.
	 * @param ctx the parse tree
	 */
	void enterChangeShow(CommandsParser.ChangeShowContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#changeShow}.
	 * @param ctx the parse tree
	 */
	void exitChangeShow(CommandsParser.ChangeShowContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobDiff}.
	 * @param ctx the parse tree
	 */
	void enterJobDiff(CommandsParser.JobDiffContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobDiff}.
	 * @param ctx the parse tree
	 */
	void exitJobDiff(CommandsParser.JobDiffContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#userDelete}.
	 * @param ctx the parse tree
	 */
	void enterUserDelete(CommandsParser.UserDeleteContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#userDelete}.
	 * @param ctx the parse tree
	 */
	void exitUserDelete(CommandsParser.UserDeleteContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#protectedChanges}.
	 * @param ctx the parse tree
	 */
	void enterProtectedChanges(CommandsParser.ProtectedChangesContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#protectedChanges}.
	 * @param ctx the parse tree
	 */
	void exitProtectedChanges(CommandsParser.ProtectedChangesContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobStatusUnsubscribe}.
	 * @param ctx the parse tree
	 */
	void enterJobStatusUnsubscribe(CommandsParser.JobStatusUnsubscribeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobStatusUnsubscribe}.
	 * @param ctx the parse tree
	 */
	void exitJobStatusUnsubscribe(CommandsParser.JobStatusUnsubscribeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#protectedList}.
	 * @param ctx the parse tree
	 */
	void enterProtectedList(CommandsParser.ProtectedListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#protectedList}.
	 * @param ctx the parse tree
	 */
	void exitProtectedList(CommandsParser.ProtectedListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#groupList}.
	 * @param ctx the parse tree
	 */
	void enterGroupList(CommandsParser.GroupListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#groupList}.
	 * @param ctx the parse tree
	 */
	void exitGroupList(CommandsParser.GroupListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobPropertyUnset}.
	 * @param ctx the parse tree
	 */
	void enterJobPropertyUnset(CommandsParser.JobPropertyUnsetContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobPropertyUnset}.
	 * @param ctx the parse tree
	 */
	void exitJobPropertyUnset(CommandsParser.JobPropertyUnsetContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#timezoneList}.
	 * @param ctx the parse tree
	 */
	void enterTimezoneList(CommandsParser.TimezoneListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#timezoneList}.
	 * @param ctx the parse tree
	 */
	void exitTimezoneList(CommandsParser.TimezoneListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#roleList}.
	 * @param ctx the parse tree
	 */
	void enterRoleList(CommandsParser.RoleListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#roleList}.
	 * @param ctx the parse tree
	 */
	void exitRoleList(CommandsParser.RoleListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#version}.
	 * @param ctx the parse tree
	 */
	void enterVersion(CommandsParser.VersionContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#version}.
	 * @param ctx the parse tree
	 */
	void exitVersion(CommandsParser.VersionContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#connectionList}.
	 * @param ctx the parse tree
	 */
	void enterConnectionList(CommandsParser.ConnectionListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#connectionList}.
	 * @param ctx the parse tree
	 */
	void exitConnectionList(CommandsParser.ConnectionListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#cronFlag}.
	 * @param ctx the parse tree
	 */
	void enterCronFlag(CommandsParser.CronFlagContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#cronFlag}.
	 * @param ctx the parse tree
	 */
	void exitCronFlag(CommandsParser.CronFlagContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#directoryList}.
	 * @param ctx the parse tree
	 */
	void enterDirectoryList(CommandsParser.DirectoryListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#directoryList}.
	 * @param ctx the parse tree
	 */
	void exitDirectoryList(CommandsParser.DirectoryListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobDelete}.
	 * @param ctx the parse tree
	 */
	void enterJobDelete(CommandsParser.JobDeleteContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobDelete}.
	 * @param ctx the parse tree
	 */
	void exitJobDelete(CommandsParser.JobDeleteContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobCondition}.
	 * @param ctx the parse tree
	 */
	void enterJobCondition(CommandsParser.JobConditionContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobCondition}.
	 * @param ctx the parse tree
	 */
	void exitJobCondition(CommandsParser.JobConditionContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#userService}.
	 * @param ctx the parse tree
	 */
	void enterUserService(CommandsParser.UserServiceContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#userService}.
	 * @param ctx the parse tree
	 */
	void exitUserService(CommandsParser.UserServiceContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobRepeatSchedule}.
	 * @param ctx the parse tree
	 */
	void enterJobRepeatSchedule(CommandsParser.JobRepeatScheduleContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobRepeatSchedule}.
	 * @param ctx the parse tree
	 */
	void exitJobRepeatSchedule(CommandsParser.JobRepeatScheduleContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#clusterInfo}.
	 * @param ctx the parse tree
	 */
	void enterClusterInfo(CommandsParser.ClusterInfoContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#clusterInfo}.
	 * @param ctx the parse tree
	 */
	void exitClusterInfo(CommandsParser.ClusterInfoContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#force}.
	 * @param ctx the parse tree
	 */
	void enterForce(CommandsParser.ForceContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#force}.
	 * @param ctx the parse tree
	 */
	void exitForce(CommandsParser.ForceContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#aclDelete}.
	 * @param ctx the parse tree
	 */
	void enterAclDelete(CommandsParser.AclDeleteContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#aclDelete}.
	 * @param ctx the parse tree
	 */
	void exitAclDelete(CommandsParser.AclDeleteContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#word}.
	 * @param ctx the parse tree
	 */
	void enterWord(CommandsParser.WordContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#word}.
	 * @param ctx the parse tree
	 */
	void exitWord(CommandsParser.WordContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#relative}.
	 * @param ctx the parse tree
	 */
	void enterRelative(CommandsParser.RelativeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#relative}.
	 * @param ctx the parse tree
	 */
	void exitRelative(CommandsParser.RelativeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#status}.
	 * @param ctx the parse tree
	 */
	void enterStatus(CommandsParser.StatusContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#status}.
	 * @param ctx the parse tree
	 */
	void exitStatus(CommandsParser.StatusContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobHost}.
	 * @param ctx the parse tree
	 */
	void enterJobHost(CommandsParser.JobHostContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobHost}.
	 * @param ctx the parse tree
	 */
	void exitJobHost(CommandsParser.JobHostContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobSolarSchedule}.
	 * @param ctx the parse tree
	 */
	void enterJobSolarSchedule(CommandsParser.JobSolarScheduleContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobSolarSchedule}.
	 * @param ctx the parse tree
	 */
	void exitJobSolarSchedule(CommandsParser.JobSolarScheduleContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#importCommand}.
	 * @param ctx the parse tree
	 */
	void enterImportCommand(CommandsParser.ImportCommandContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#importCommand}.
	 * @param ctx the parse tree
	 */
	void exitImportCommand(CommandsParser.ImportCommandContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#calendarJobs}.
	 * @param ctx the parse tree
	 */
	void enterCalendarJobs(CommandsParser.CalendarJobsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#calendarJobs}.
	 * @param ctx the parse tree
	 */
	void exitCalendarJobs(CommandsParser.CalendarJobsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobStatus}.
	 * @param ctx the parse tree
	 */
	void enterJobStatus(CommandsParser.JobStatusContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobStatus}.
	 * @param ctx the parse tree
	 */
	void exitJobStatus(CommandsParser.JobStatusContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#userPassword}.
	 * @param ctx the parse tree
	 */
	void enterUserPassword(CommandsParser.UserPasswordContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#userPassword}.
	 * @param ctx the parse tree
	 */
	void exitUserPassword(CommandsParser.UserPasswordContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#role}.
	 * @param ctx the parse tree
	 */
	void enterRole(CommandsParser.RoleContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#role}.
	 * @param ctx the parse tree
	 */
	void exitRole(CommandsParser.RoleContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobSQLAdd}.
	 * @param ctx the parse tree
	 */
	void enterJobSQLAdd(CommandsParser.JobSQLAddContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobSQLAdd}.
	 * @param ctx the parse tree
	 */
	void exitJobSQLAdd(CommandsParser.JobSQLAddContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobMode}.
	 * @param ctx the parse tree
	 */
	void enterJobMode(CommandsParser.JobModeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobMode}.
	 * @param ctx the parse tree
	 */
	void exitJobMode(CommandsParser.JobModeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#groupSet}.
	 * @param ctx the parse tree
	 */
	void enterGroupSet(CommandsParser.GroupSetContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#groupSet}.
	 * @param ctx the parse tree
	 */
	void exitGroupSet(CommandsParser.GroupSetContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#serverLicenseLoad}.
	 * @param ctx the parse tree
	 */
	void enterServerLicenseLoad(CommandsParser.ServerLicenseLoadContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#serverLicenseLoad}.
	 * @param ctx the parse tree
	 */
	void exitServerLicenseLoad(CommandsParser.ServerLicenseLoadContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobDateSchedule}.
	 * @param ctx the parse tree
	 */
	void enterJobDateSchedule(CommandsParser.JobDateScheduleContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobDateSchedule}.
	 * @param ctx the parse tree
	 */
	void exitJobDateSchedule(CommandsParser.JobDateScheduleContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#topicList}.
	 * @param ctx the parse tree
	 */
	void enterTopicList(CommandsParser.TopicListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#topicList}.
	 * @param ctx the parse tree
	 */
	void exitTopicList(CommandsParser.TopicListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#icalendarList}.
	 * @param ctx the parse tree
	 */
	void enterIcalendarList(CommandsParser.IcalendarListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#icalendarList}.
	 * @param ctx the parse tree
	 */
	void exitIcalendarList(CommandsParser.IcalendarListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#aclSet}.
	 * @param ctx the parse tree
	 */
	void enterAclSet(CommandsParser.AclSetContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#aclSet}.
	 * @param ctx the parse tree
	 */
	void exitAclSet(CommandsParser.AclSetContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#aclChanges}.
	 * @param ctx the parse tree
	 */
	void enterAclChanges(CommandsParser.AclChangesContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#aclChanges}.
	 * @param ctx the parse tree
	 */
	void exitAclChanges(CommandsParser.AclChangesContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#statusService}.
	 * @param ctx the parse tree
	 */
	void enterStatusService(CommandsParser.StatusServiceContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#statusService}.
	 * @param ctx the parse tree
	 */
	void exitStatusService(CommandsParser.StatusServiceContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobUrl}.
	 * @param ctx the parse tree
	 */
	void enterJobUrl(CommandsParser.JobUrlContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobUrl}.
	 * @param ctx the parse tree
	 */
	void exitJobUrl(CommandsParser.JobUrlContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#roleAdd}.
	 * @param ctx the parse tree
	 */
	void enterRoleAdd(CommandsParser.RoleAddContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#roleAdd}.
	 * @param ctx the parse tree
	 */
	void exitRoleAdd(CommandsParser.RoleAddContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#quiet}.
	 * @param ctx the parse tree
	 */
	void enterQuiet(CommandsParser.QuietContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#quiet}.
	 * @param ctx the parse tree
	 */
	void exitQuiet(CommandsParser.QuietContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#timestamp}.
	 * @param ctx the parse tree
	 */
	void enterTimestamp(CommandsParser.TimestampContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#timestamp}.
	 * @param ctx the parse tree
	 */
	void exitTimestamp(CommandsParser.TimestampContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#onOff}.
	 * @param ctx the parse tree
	 */
	void enterOnOff(CommandsParser.OnOffContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#onOff}.
	 * @param ctx the parse tree
	 */
	void exitOnOff(CommandsParser.OnOffContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobUser}.
	 * @param ctx the parse tree
	 */
	void enterJobUser(CommandsParser.JobUserContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobUser}.
	 * @param ctx the parse tree
	 */
	void exitJobUser(CommandsParser.JobUserContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#userDescription}.
	 * @param ctx the parse tree
	 */
	void enterUserDescription(CommandsParser.UserDescriptionContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#userDescription}.
	 * @param ctx the parse tree
	 */
	void exitUserDescription(CommandsParser.UserDescriptionContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#propertyList}.
	 * @param ctx the parse tree
	 */
	void enterPropertyList(CommandsParser.PropertyListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#propertyList}.
	 * @param ctx the parse tree
	 */
	void exitPropertyList(CommandsParser.PropertyListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#propertyRequired}.
	 * @param ctx the parse tree
	 */
	void enterPropertyRequired(CommandsParser.PropertyRequiredContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#propertyRequired}.
	 * @param ctx the parse tree
	 */
	void exitPropertyRequired(CommandsParser.PropertyRequiredContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#serverLicense}.
	 * @param ctx the parse tree
	 */
	void enterServerLicense(CommandsParser.ServerLicenseContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#serverLicense}.
	 * @param ctx the parse tree
	 */
	void exitServerLicense(CommandsParser.ServerLicenseContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#uri}.
	 * @param ctx the parse tree
	 */
	void enterUri(CommandsParser.UriContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#uri}.
	 * @param ctx the parse tree
	 */
	void exitUri(CommandsParser.UriContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#propertyDelete}.
	 * @param ctx the parse tree
	 */
	void enterPropertyDelete(CommandsParser.PropertyDeleteContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#propertyDelete}.
	 * @param ctx the parse tree
	 */
	void exitPropertyDelete(CommandsParser.PropertyDeleteContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#verbose}.
	 * @param ctx the parse tree
	 */
	void enterVerbose(CommandsParser.VerboseContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#verbose}.
	 * @param ctx the parse tree
	 */
	void exitVerbose(CommandsParser.VerboseContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobCalendarSet}.
	 * @param ctx the parse tree
	 */
	void enterJobCalendarSet(CommandsParser.JobCalendarSetContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobCalendarSet}.
	 * @param ctx the parse tree
	 */
	void exitJobCalendarSet(CommandsParser.JobCalendarSetContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobTrigger}.
	 * @param ctx the parse tree
	 */
	void enterJobTrigger(CommandsParser.JobTriggerContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobTrigger}.
	 * @param ctx the parse tree
	 */
	void exitJobTrigger(CommandsParser.JobTriggerContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#token}.
	 * @param ctx the parse tree
	 */
	void enterToken(CommandsParser.TokenContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#token}.
	 * @param ctx the parse tree
	 */
	void exitToken(CommandsParser.TokenContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#aclListChange}.
	 * @param ctx the parse tree
	 */
	void enterAclListChange(CommandsParser.AclListChangeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#aclListChange}.
	 * @param ctx the parse tree
	 */
	void exitAclListChange(CommandsParser.AclListChangeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#confirm}.
	 * @param ctx the parse tree
	 */
	void enterConfirm(CommandsParser.ConfirmContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#confirm}.
	 * @param ctx the parse tree
	 */
	void exitConfirm(CommandsParser.ConfirmContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#queueAction}.
	 * @param ctx the parse tree
	 */
	void enterQueueAction(CommandsParser.QueueActionContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#queueAction}.
	 * @param ctx the parse tree
	 */
	void exitQueueAction(CommandsParser.QueueActionContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#help}.
	 * @param ctx the parse tree
	 */
	void enterHelp(CommandsParser.HelpContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#help}.
	 * @param ctx the parse tree
	 */
	void exitHelp(CommandsParser.HelpContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobCalendarSchedule}.
	 * @param ctx the parse tree
	 */
	void enterJobCalendarSchedule(CommandsParser.JobCalendarScheduleContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobCalendarSchedule}.
	 * @param ctx the parse tree
	 */
	void exitJobCalendarSchedule(CommandsParser.JobCalendarScheduleContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#serverLimits}.
	 * @param ctx the parse tree
	 */
	void enterServerLimits(CommandsParser.ServerLimitsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#serverLimits}.
	 * @param ctx the parse tree
	 */
	void exitServerLimits(CommandsParser.ServerLimitsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#calendarDescription}.
	 * @param ctx the parse tree
	 */
	void enterCalendarDescription(CommandsParser.CalendarDescriptionContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#calendarDescription}.
	 * @param ctx the parse tree
	 */
	void exitCalendarDescription(CommandsParser.CalendarDescriptionContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#propertyName}.
	 * @param ctx the parse tree
	 */
	void enterPropertyName(CommandsParser.PropertyNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#propertyName}.
	 * @param ctx the parse tree
	 */
	void exitPropertyName(CommandsParser.PropertyNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobCalendarClear}.
	 * @param ctx the parse tree
	 */
	void enterJobCalendarClear(CommandsParser.JobCalendarClearContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobCalendarClear}.
	 * @param ctx the parse tree
	 */
	void exitJobCalendarClear(CommandsParser.JobCalendarClearContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#self}.
	 * @param ctx the parse tree
	 */
	void enterSelf(CommandsParser.SelfContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#self}.
	 * @param ctx the parse tree
	 */
	void exitSelf(CommandsParser.SelfContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#quit}.
	 * @param ctx the parse tree
	 */
	void enterQuit(CommandsParser.QuitContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#quit}.
	 * @param ctx the parse tree
	 */
	void exitQuit(CommandsParser.QuitContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#configUnset}.
	 * @param ctx the parse tree
	 */
	void enterConfigUnset(CommandsParser.ConfigUnsetContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#configUnset}.
	 * @param ctx the parse tree
	 */
	void exitConfigUnset(CommandsParser.ConfigUnsetContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#roleDescription}.
	 * @param ctx the parse tree
	 */
	void enterRoleDescription(CommandsParser.RoleDescriptionContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#roleDescription}.
	 * @param ctx the parse tree
	 */
	void exitRoleDescription(CommandsParser.RoleDescriptionContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#date}.
	 * @param ctx the parse tree
	 */
	void enterDate(CommandsParser.DateContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#date}.
	 * @param ctx the parse tree
	 */
	void exitDate(CommandsParser.DateContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#directorySet}.
	 * @param ctx the parse tree
	 */
	void enterDirectorySet(CommandsParser.DirectorySetContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#directorySet}.
	 * @param ctx the parse tree
	 */
	void exitDirectorySet(CommandsParser.DirectorySetContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#hostAclList}.
	 * @param ctx the parse tree
	 */
	void enterHostAclList(CommandsParser.HostAclListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#hostAclList}.
	 * @param ctx the parse tree
	 */
	void exitHostAclList(CommandsParser.HostAclListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobSubject}.
	 * @param ctx the parse tree
	 */
	void enterJobSubject(CommandsParser.JobSubjectContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobSubject}.
	 * @param ctx the parse tree
	 */
	void exitJobSubject(CommandsParser.JobSubjectContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#serverLicenseInstance}.
	 * @param ctx the parse tree
	 */
	void enterServerLicenseInstance(CommandsParser.ServerLicenseInstanceContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#serverLicenseInstance}.
	 * @param ctx the parse tree
	 */
	void exitServerLicenseInstance(CommandsParser.ServerLicenseInstanceContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#hostUser}.
	 * @param ctx the parse tree
	 */
	void enterHostUser(CommandsParser.HostUserContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#hostUser}.
	 * @param ctx the parse tree
	 */
	void exitHostUser(CommandsParser.HostUserContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#timestampOnOff}.
	 * @param ctx the parse tree
	 */
	void enterTimestampOnOff(CommandsParser.TimestampOnOffContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#timestampOnOff}.
	 * @param ctx the parse tree
	 */
	void exitTimestampOnOff(CommandsParser.TimestampOnOffContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#changeList}.
	 * @param ctx the parse tree
	 */
	void enterChangeList(CommandsParser.ChangeListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#changeList}.
	 * @param ctx the parse tree
	 */
	void exitChangeList(CommandsParser.ChangeListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#configList}.
	 * @param ctx the parse tree
	 */
	void enterConfigList(CommandsParser.ConfigListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#configList}.
	 * @param ctx the parse tree
	 */
	void exitConfigList(CommandsParser.ConfigListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#timezonePrint}.
	 * @param ctx the parse tree
	 */
	void enterTimezonePrint(CommandsParser.TimezonePrintContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#timezonePrint}.
	 * @param ctx the parse tree
	 */
	void exitTimezonePrint(CommandsParser.TimezonePrintContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#icalendarAdd}.
	 * @param ctx the parse tree
	 */
	void enterIcalendarAdd(CommandsParser.IcalendarAddContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#icalendarAdd}.
	 * @param ctx the parse tree
	 */
	void exitIcalendarAdd(CommandsParser.IcalendarAddContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobAdd}.
	 * @param ctx the parse tree
	 */
	void enterJobAdd(CommandsParser.JobAddContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobAdd}.
	 * @param ctx the parse tree
	 */
	void exitJobAdd(CommandsParser.JobAddContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobOutput}.
	 * @param ctx the parse tree
	 */
	void enterJobOutput(CommandsParser.JobOutputContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobOutput}.
	 * @param ctx the parse tree
	 */
	void exitJobOutput(CommandsParser.JobOutputContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#calendarDiff}.
	 * @param ctx the parse tree
	 */
	void enterCalendarDiff(CommandsParser.CalendarDiffContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#calendarDiff}.
	 * @param ctx the parse tree
	 */
	void exitCalendarDiff(CommandsParser.CalendarDiffContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#aclDiff}.
	 * @param ctx the parse tree
	 */
	void enterAclDiff(CommandsParser.AclDiffContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#aclDiff}.
	 * @param ctx the parse tree
	 */
	void exitAclDiff(CommandsParser.AclDiffContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobCopy}.
	 * @param ctx the parse tree
	 */
	void enterJobCopy(CommandsParser.JobCopyContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobCopy}.
	 * @param ctx the parse tree
	 */
	void exitJobCopy(CommandsParser.JobCopyContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobOutputSet}.
	 * @param ctx the parse tree
	 */
	void enterJobOutputSet(CommandsParser.JobOutputSetContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobOutputSet}.
	 * @param ctx the parse tree
	 */
	void exitJobOutputSet(CommandsParser.JobOutputSetContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobOutputClear}.
	 * @param ctx the parse tree
	 */
	void enterJobOutputClear(CommandsParser.JobOutputClearContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobOutputClear}.
	 * @param ctx the parse tree
	 */
	void exitJobOutputClear(CommandsParser.JobOutputClearContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#protectedDiff}.
	 * @param ctx the parse tree
	 */
	void enterProtectedDiff(CommandsParser.ProtectedDiffContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#protectedDiff}.
	 * @param ctx the parse tree
	 */
	void exitProtectedDiff(CommandsParser.ProtectedDiffContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobPropertyDelete}.
	 * @param ctx the parse tree
	 */
	void enterJobPropertyDelete(CommandsParser.JobPropertyDeleteContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobPropertyDelete}.
	 * @param ctx the parse tree
	 */
	void exitJobPropertyDelete(CommandsParser.JobPropertyDeleteContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobEmail}.
	 * @param ctx the parse tree
	 */
	void enterJobEmail(CommandsParser.JobEmailContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobEmail}.
	 * @param ctx the parse tree
	 */
	void exitJobEmail(CommandsParser.JobEmailContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#userLimits}.
	 * @param ctx the parse tree
	 */
	void enterUserLimits(CommandsParser.UserLimitsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#userLimits}.
	 * @param ctx the parse tree
	 */
	void exitUserLimits(CommandsParser.UserLimitsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#startup}.
	 * @param ctx the parse tree
	 */
	void enterStartup(CommandsParser.StartupContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#startup}.
	 * @param ctx the parse tree
	 */
	void exitStartup(CommandsParser.StartupContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#calendarAdd}.
	 * @param ctx the parse tree
	 */
	void enterCalendarAdd(CommandsParser.CalendarAddContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#calendarAdd}.
	 * @param ctx the parse tree
	 */
	void exitCalendarAdd(CommandsParser.CalendarAddContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#keyword}.
	 * @param ctx the parse tree
	 */
	void enterKeyword(CommandsParser.KeywordContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#keyword}.
	 * @param ctx the parse tree
	 */
	void exitKeyword(CommandsParser.KeywordContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#commands}.
	 * @param ctx the parse tree
	 */
	void enterCommands(CommandsParser.CommandsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#commands}.
	 * @param ctx the parse tree
	 */
	void exitCommands(CommandsParser.CommandsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#secondsDays}.
	 * @param ctx the parse tree
	 */
	void enterSecondsDays(CommandsParser.SecondsDaysContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#secondsDays}.
	 * @param ctx the parse tree
	 */
	void exitSecondsDays(CommandsParser.SecondsDaysContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#calendarShow}.
	 * @param ctx the parse tree
	 */
	void enterCalendarShow(CommandsParser.CalendarShowContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#calendarShow}.
	 * @param ctx the parse tree
	 */
	void exitCalendarShow(CommandsParser.CalendarShowContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobCronSchedule}.
	 * @param ctx the parse tree
	 */
	void enterJobCronSchedule(CommandsParser.JobCronScheduleContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobCronSchedule}.
	 * @param ctx the parse tree
	 */
	void exitJobCronSchedule(CommandsParser.JobCronScheduleContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#propertySet}.
	 * @param ctx the parse tree
	 */
	void enterPropertySet(CommandsParser.PropertySetContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#propertySet}.
	 * @param ctx the parse tree
	 */
	void exitPropertySet(CommandsParser.PropertySetContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#dataType}.
	 * @param ctx the parse tree
	 */
	void enterDataType(CommandsParser.DataTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#dataType}.
	 * @param ctx the parse tree
	 */
	void exitDataType(CommandsParser.DataTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#serverList}.
	 * @param ctx the parse tree
	 */
	void enterServerList(CommandsParser.ServerListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#serverList}.
	 * @param ctx the parse tree
	 */
	void exitServerList(CommandsParser.ServerListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#hostAclDelete}.
	 * @param ctx the parse tree
	 */
	void enterHostAclDelete(CommandsParser.HostAclDeleteContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#hostAclDelete}.
	 * @param ctx the parse tree
	 */
	void exitHostAclDelete(CommandsParser.HostAclDeleteContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobStatusSubscribe}.
	 * @param ctx the parse tree
	 */
	void enterJobStatusSubscribe(CommandsParser.JobStatusSubscribeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobStatusSubscribe}.
	 * @param ctx the parse tree
	 */
	void exitJobStatusSubscribe(CommandsParser.JobStatusSubscribeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobPropertySet}.
	 * @param ctx the parse tree
	 */
	void enterJobPropertySet(CommandsParser.JobPropertySetContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobPropertySet}.
	 * @param ctx the parse tree
	 */
	void exitJobPropertySet(CommandsParser.JobPropertySetContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#serverLicenseRequest}.
	 * @param ctx the parse tree
	 */
	void enterServerLicenseRequest(CommandsParser.ServerLicenseRequestContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#serverLicenseRequest}.
	 * @param ctx the parse tree
	 */
	void exitServerLicenseRequest(CommandsParser.ServerLicenseRequestContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#timezoneSet}.
	 * @param ctx the parse tree
	 */
	void enterTimezoneSet(CommandsParser.TimezoneSetContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#timezoneSet}.
	 * @param ctx the parse tree
	 */
	void exitTimezoneSet(CommandsParser.TimezoneSetContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#icalendarDelete}.
	 * @param ctx the parse tree
	 */
	void enterIcalendarDelete(CommandsParser.IcalendarDeleteContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#icalendarDelete}.
	 * @param ctx the parse tree
	 */
	void exitIcalendarDelete(CommandsParser.IcalendarDeleteContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobStart}.
	 * @param ctx the parse tree
	 */
	void enterJobStart(CommandsParser.JobStartContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobStart}.
	 * @param ctx the parse tree
	 */
	void exitJobStart(CommandsParser.JobStartContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#name}.
	 * @param ctx the parse tree
	 */
	void enterName(CommandsParser.NameContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#name}.
	 * @param ctx the parse tree
	 */
	void exitName(CommandsParser.NameContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#updateReplace}.
	 * @param ctx the parse tree
	 */
	void enterUpdateReplace(CommandsParser.UpdateReplaceContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#updateReplace}.
	 * @param ctx the parse tree
	 */
	void exitUpdateReplace(CommandsParser.UpdateReplaceContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobDescription}.
	 * @param ctx the parse tree
	 */
	void enterJobDescription(CommandsParser.JobDescriptionContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobDescription}.
	 * @param ctx the parse tree
	 */
	void exitJobDescription(CommandsParser.JobDescriptionContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobList}.
	 * @param ctx the parse tree
	 */
	void enterJobList(CommandsParser.JobListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobList}.
	 * @param ctx the parse tree
	 */
	void exitJobList(CommandsParser.JobListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#protectedDelete}.
	 * @param ctx the parse tree
	 */
	void enterProtectedDelete(CommandsParser.ProtectedDeleteContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#protectedDelete}.
	 * @param ctx the parse tree
	 */
	void exitProtectedDelete(CommandsParser.ProtectedDeleteContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#full}.
	 * @param ctx the parse tree
	 */
	void enterFull(CommandsParser.FullContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#full}.
	 * @param ctx the parse tree
	 */
	void exitFull(CommandsParser.FullContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#roleDelete}.
	 * @param ctx the parse tree
	 */
	void enterRoleDelete(CommandsParser.RoleDeleteContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#roleDelete}.
	 * @param ctx the parse tree
	 */
	void exitRoleDelete(CommandsParser.RoleDeleteContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#propertyChanges}.
	 * @param ctx the parse tree
	 */
	void enterPropertyChanges(CommandsParser.PropertyChangesContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#propertyChanges}.
	 * @param ctx the parse tree
	 */
	void exitPropertyChanges(CommandsParser.PropertyChangesContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#hidden}.
	 * @param ctx the parse tree
	 */
	void enterHidden(CommandsParser.HiddenContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#hidden}.
	 * @param ctx the parse tree
	 */
	void exitHidden(CommandsParser.HiddenContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#propertySecret}.
	 * @param ctx the parse tree
	 */
	void enterPropertySecret(CommandsParser.PropertySecretContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#propertySecret}.
	 * @param ctx the parse tree
	 */
	void exitPropertySecret(CommandsParser.PropertySecretContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#userDeleteRole}.
	 * @param ctx the parse tree
	 */
	void enterUserDeleteRole(CommandsParser.UserDeleteRoleContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#userDeleteRole}.
	 * @param ctx the parse tree
	 */
	void exitUserDeleteRole(CommandsParser.UserDeleteRoleContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#exportCommand}.
	 * @param ctx the parse tree
	 */
	void enterExportCommand(CommandsParser.ExportCommandContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#exportCommand}.
	 * @param ctx the parse tree
	 */
	void exitExportCommand(CommandsParser.ExportCommandContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobChanges}.
	 * @param ctx the parse tree
	 */
	void enterJobChanges(CommandsParser.JobChangesContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobChanges}.
	 * @param ctx the parse tree
	 */
	void exitJobChanges(CommandsParser.JobChangesContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#configSet}.
	 * @param ctx the parse tree
	 */
	void enterConfigSet(CommandsParser.ConfigSetContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#configSet}.
	 * @param ctx the parse tree
	 */
	void exitConfigSet(CommandsParser.ConfigSetContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#hostAclSet}.
	 * @param ctx the parse tree
	 */
	void enterHostAclSet(CommandsParser.HostAclSetContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#hostAclSet}.
	 * @param ctx the parse tree
	 */
	void exitHostAclSet(CommandsParser.HostAclSetContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#configShow}.
	 * @param ctx the parse tree
	 */
	void enterConfigShow(CommandsParser.ConfigShowContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#configShow}.
	 * @param ctx the parse tree
	 */
	void exitConfigShow(CommandsParser.ConfigShowContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#managerType}.
	 * @param ctx the parse tree
	 */
	void enterManagerType(CommandsParser.ManagerTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#managerType}.
	 * @param ctx the parse tree
	 */
	void exitManagerType(CommandsParser.ManagerTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#showReload}.
	 * @param ctx the parse tree
	 */
	void enterShowReload(CommandsParser.ShowReloadContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#showReload}.
	 * @param ctx the parse tree
	 */
	void exitShowReload(CommandsParser.ShowReloadContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobSQLClear}.
	 * @param ctx the parse tree
	 */
	void enterJobSQLClear(CommandsParser.JobSQLClearContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobSQLClear}.
	 * @param ctx the parse tree
	 */
	void exitJobSQLClear(CommandsParser.JobSQLClearContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobHistory}.
	 * @param ctx the parse tree
	 */
	void enterJobHistory(CommandsParser.JobHistoryContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobHistory}.
	 * @param ctx the parse tree
	 */
	void exitJobHistory(CommandsParser.JobHistoryContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#propertyType}.
	 * @param ctx the parse tree
	 */
	void enterPropertyType(CommandsParser.PropertyTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#propertyType}.
	 * @param ctx the parse tree
	 */
	void exitPropertyType(CommandsParser.PropertyTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#agentList}.
	 * @param ctx the parse tree
	 */
	void enterAgentList(CommandsParser.AgentListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#agentList}.
	 * @param ctx the parse tree
	 */
	void exitAgentList(CommandsParser.AgentListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobType}.
	 * @param ctx the parse tree
	 */
	void enterJobType(CommandsParser.JobTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobType}.
	 * @param ctx the parse tree
	 */
	void exitJobType(CommandsParser.JobTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobMessage}.
	 * @param ctx the parse tree
	 */
	void enterJobMessage(CommandsParser.JobMessageContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobMessage}.
	 * @param ctx the parse tree
	 */
	void exitJobMessage(CommandsParser.JobMessageContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#secondsHours}.
	 * @param ctx the parse tree
	 */
	void enterSecondsHours(CommandsParser.SecondsHoursContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#secondsHours}.
	 * @param ctx the parse tree
	 */
	void exitSecondsHours(CommandsParser.SecondsHoursContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#cronImport}.
	 * @param ctx the parse tree
	 */
	void enterCronImport(CommandsParser.CronImportContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#cronImport}.
	 * @param ctx the parse tree
	 */
	void exitCronImport(CommandsParser.CronImportContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#userAddRole}.
	 * @param ctx the parse tree
	 */
	void enterUserAddRole(CommandsParser.UserAddRoleContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#userAddRole}.
	 * @param ctx the parse tree
	 */
	void exitUserAddRole(CommandsParser.UserAddRoleContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#clear}.
	 * @param ctx the parse tree
	 */
	void enterClear(CommandsParser.ClearContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#clear}.
	 * @param ctx the parse tree
	 */
	void exitClear(CommandsParser.ClearContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#calendarRefresh}.
	 * @param ctx the parse tree
	 */
	void enterCalendarRefresh(CommandsParser.CalendarRefreshContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#calendarRefresh}.
	 * @param ctx the parse tree
	 */
	void exitCalendarRefresh(CommandsParser.CalendarRefreshContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#protectedAdd}.
	 * @param ctx the parse tree
	 */
	void enterProtectedAdd(CommandsParser.ProtectedAddContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#protectedAdd}.
	 * @param ctx the parse tree
	 */
	void exitProtectedAdd(CommandsParser.ProtectedAddContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#userAdd}.
	 * @param ctx the parse tree
	 */
	void enterUserAdd(CommandsParser.UserAddContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#userAdd}.
	 * @param ctx the parse tree
	 */
	void exitUserAdd(CommandsParser.UserAddContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#command}.
	 * @param ctx the parse tree
	 */
	void enterCommand(CommandsParser.CommandContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#command}.
	 * @param ctx the parse tree
	 */
	void exitCommand(CommandsParser.CommandContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobTimeZoneSet}.
	 * @param ctx the parse tree
	 */
	void enterJobTimeZoneSet(CommandsParser.JobTimeZoneSetContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobTimeZoneSet}.
	 * @param ctx the parse tree
	 */
	void exitJobTimeZoneSet(CommandsParser.JobTimeZoneSetContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#configDiff}.
	 * @param ctx the parse tree
	 */
	void enterConfigDiff(CommandsParser.ConfigDiffContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#configDiff}.
	 * @param ctx the parse tree
	 */
	void exitConfigDiff(CommandsParser.ConfigDiffContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobInputAdd}.
	 * @param ctx the parse tree
	 */
	void enterJobInputAdd(CommandsParser.JobInputAddContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobInputAdd}.
	 * @param ctx the parse tree
	 */
	void exitJobInputAdd(CommandsParser.JobInputAddContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#groupPrint}.
	 * @param ctx the parse tree
	 */
	void enterGroupPrint(CommandsParser.GroupPrintContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#groupPrint}.
	 * @param ctx the parse tree
	 */
	void exitGroupPrint(CommandsParser.GroupPrintContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#showReloadRefresh}.
	 * @param ctx the parse tree
	 */
	void enterShowReloadRefresh(CommandsParser.ShowReloadRefreshContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#showReloadRefresh}.
	 * @param ctx the parse tree
	 */
	void exitShowReloadRefresh(CommandsParser.ShowReloadRefreshContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobSql}.
	 * @param ctx the parse tree
	 */
	void enterJobSql(CommandsParser.JobSqlContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobSql}.
	 * @param ctx the parse tree
	 */
	void exitJobSql(CommandsParser.JobSqlContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#propertyUnset}.
	 * @param ctx the parse tree
	 */
	void enterPropertyUnset(CommandsParser.PropertyUnsetContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#propertyUnset}.
	 * @param ctx the parse tree
	 */
	void exitPropertyUnset(CommandsParser.PropertyUnsetContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobDailySchedule}.
	 * @param ctx the parse tree
	 */
	void enterJobDailySchedule(CommandsParser.JobDailyScheduleContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobDailySchedule}.
	 * @param ctx the parse tree
	 */
	void exitJobDailySchedule(CommandsParser.JobDailyScheduleContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobKill}.
	 * @param ctx the parse tree
	 */
	void enterJobKill(CommandsParser.JobKillContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobKill}.
	 * @param ctx the parse tree
	 */
	void exitJobKill(CommandsParser.JobKillContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#calendarIcalendar}.
	 * @param ctx the parse tree
	 */
	void enterCalendarIcalendar(CommandsParser.CalendarIcalendarContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#calendarIcalendar}.
	 * @param ctx the parse tree
	 */
	void exitCalendarIcalendar(CommandsParser.CalendarIcalendarContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobDelay}.
	 * @param ctx the parse tree
	 */
	void enterJobDelay(CommandsParser.JobDelayContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobDelay}.
	 * @param ctx the parse tree
	 */
	void exitJobDelay(CommandsParser.JobDelayContext ctx);
	/**
	 * Enter a parse tree produced by {@link CommandsParser#jobInputClear}.
	 * @param ctx the parse tree
	 */
	void enterJobInputClear(CommandsParser.JobInputClearContext ctx);
	/**
	 * Exit a parse tree produced by {@link CommandsParser#jobInputClear}.
	 * @param ctx the parse tree
	 */
	void exitJobInputClear(CommandsParser.JobInputClearContext ctx);
}
