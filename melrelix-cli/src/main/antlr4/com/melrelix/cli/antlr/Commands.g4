grammar Commands;

// Command line of the MelreLix CLI, one command per line. The family keyword (acl, job, ...)
// sits in the command rule; each sub-rule starts with its verb, because CommandExecutor reads
// some values by child position (childEquals/getChild/getStrings). Any keyword may also be used
// where a name or value is expected (see word). The rules match the shipped CommandsListener,
// one rule per enter/exit pair; CommandExecutor parses with command(), whose EOF makes trailing
// words a syntax error.

commands
    : command
    ;

command
    : ( 'acl' ( aclChanges | aclDiff | aclList | aclListChange | aclSet | aclDelete )
      | 'agent' agentList
      | 'announce' announcement
      | 'calendar' ( calendarList | calendarShow | calendarJobs | calendarAdd | calendarCopy
                   | calendarChanges | calendarDiff | calendarDelete | calendarDescription
                   | calendarIcalendar | calendarRefresh )
      | 'change' ( changeList | changeShow )
      | 'cluster' clusterInfo
      | 'config' ( configList | configShow | configSet | configUnset | configChanges | configDiff )
      | 'connection' connectionList
      | 'cron' cronImport
      | date
      | debugOnOff
      | ( 'icalendar' | 'ical' ) ( icalendarList | icalendarAdd | icalendarDelete | icalendarRefresh )
      | directorySet
      | directoryList
      | directoryPrint
      | 'group' ( groupList | groupPrint | groupSet )
      | 'job' ( jobList | jobShow | jobAdd | jobCopy | jobDelete | jobType
              | jobCalendarSet | jobCalendarClear | jobCmd | jobHost | jobImage
              | jobInputClear | jobInputAdd | jobSQLClear | jobSQLAdd | jobUser
              | jobEmail | jobSubject | jobMessage | jobUrl | jobSql | jobDelay
              | jobCondition | jobTrigger
              | jobCalendarSchedule | jobCronSchedule | jobMonthlySchedule | jobDailySchedule
              | jobDateSchedule | jobRepeatSchedule | jobSolarSchedule
              | jobPropertySet | jobPropertyDelete | jobPropertyUnset | jobDescription
              | jobStart | jobKill | jobMode
              | jobStatusSubscribe | jobStatusUnsubscribe | jobStatus
              | jobChanges | jobDiff | jobHistoryClear | jobHistory
              | jobOutputSet | jobOutputClear | jobOutput | jobTimeZoneSet )
      | 'queue' ( queueList | queueAction )
      | 'property' ( propertyChanges | propertyDiff | propertyList | propertyListChange
                   | propertySet | propertyDelete | propertyUnset )
      | 'protected' ( protectedChanges | protectedList | protectedAdd | protectedDelete | protectedDiff )
      | 'role' ( roleList | roleAdd | roleDelete | roleDescription )
      | 'server' ( serverList | serverLicense | serverLicenseInstance | serverLicenseRequest
                 | serverLicenseLoad | serverLimits )
      | 'timezone' ( timezoneList | timezonePrint | timezoneSet )
      | timestampOnOff
      | 'topic' topicList
      | 'user' ( userList | userAdd | userAddRole | userDelete | userDeleteRole | userDescription
               | userPassword | userService | userLicense | userLimits )
      | 'status' statusService
      | 'host' 'acl' ( hostAclChanges | hostAclDiff | hostAclList | hostAclSet | hostAclDelete )
      | exportCommand
      | importCommand
      | clear
      | quit
      | help
      | version
      ) EOF
    ;

// acl
aclChanges          : 'changes' uri ;
aclDiff             : 'diff' uri ( token token? )? ;
aclList             : 'list' self? uri? ;
aclListChange       : 'list' uri token ;
aclSet              : 'set' uri role ( 'read' | 'read+' | 'execute' | 'execute+' | 'enable' | 'enable+'
                                     | 'write' | 'write+' | 'admin' | 'admin+' )+ ;
aclDelete           : 'delete' uri role? ;

// agent, announce
agentList           : 'list' full? word? ;
announcement        : ( 'info' | 'warn' | 'error' ) word+ ;

// calendar
calendarList        : 'list' uri? ;
calendarShow        : 'show' uri token? ;
calendarJobs        : 'jobs' uri ;
calendarAdd         : 'add' uri token* ;
calendarCopy        : 'copy' uri uri ;
calendarChanges     : 'changes' uri ;
calendarDiff        : 'diff' uri ( token token? )? ;
calendarDelete      : 'delete' uri ;
calendarDescription : 'description' uri token* ;
calendarIcalendar   : ( 'include' | 'exclude' ) ( 'add' | 'delete' ) uri uri+ ;
calendarRefresh     : 'refresh' uri? ;

// change
changeList          : 'list' ( 'last' NUMBER? secondsDays )? ;
changeShow          : 'show' token? ;

// cluster
clusterInfo         : 'info' word* ;

// config
configList          : 'list' startup? hidden? word? ;
configShow          : 'show' name token? ;
configSet           : 'set' name token* ;
configUnset         : 'unset' name ;
configChanges       : 'changes' name ;
configDiff          : 'diff' name ( token token? )? ;

// connection
connectionList      : 'list' full? word? ;

// cron
cronImport          : 'import' cronFlag* uri word uri word? ;

// local settings
date                : 'date' token ;
debugOnOff          : 'debug' onOff ;
timestampOnOff      : 'timestamp' onOff ;

// icalendar
icalendarList       : 'list' full? uri? ;
icalendarAdd        : 'add' uri ;
icalendarDelete     : 'delete' uri ;
icalendarRefresh    : 'refresh' uri? ;

// current group
directorySet        : 'cd' uri? ;
directoryList       : 'ls' uri? ;
directoryPrint      : 'pwd' ;
groupList           : 'list' uri? ;
groupPrint          : 'print' ;
groupSet            : 'set' uri? ;

// job
jobList             : 'list' uri? ;
jobShow             : 'show' uri token? ;
jobAdd              : 'add' uri token* ;
jobCopy             : 'copy' uri uri ;
jobDelete           : 'delete' uri ;
jobType             : 'type' uri ( 'command' | 'container' | 'custom' | 'url' | 'mail' | 'sql' | 'trigger' ) ;
jobCalendarSet      : 'calendar' 'set' uri token ;
jobCalendarClear    : 'calendar' 'clear' uri ;
jobCmd              : 'command' uri token+ ;
jobHost             : 'host' uri word ;
jobImage            : 'image' uri word ;
jobInputClear       : 'input' 'clear' uri ;
jobInputAdd         : 'input' ( 'add' | 'set' ) uri token+ ;
jobSQLClear         : 'sql' 'clear' uri ;
jobSQLAdd           : 'sql' ( 'add' | 'set' ) uri token+ ;
jobUser             : 'user' uri word ;
jobEmail            : 'email' uri token ;
jobSubject          : 'subject' uri token+ ;
jobMessage          : 'message' uri token+ ;
jobUrl              : 'url' uri ( 'get' | 'post' | 'json' ) token+ ;
jobSql              : 'url' uri 'sql' token+ ;
jobDelay            : 'delay' uri NUMBER secondsHours ;
jobCondition        : 'condition' ( 'add' | 'delete' ) uri
                      ( 'running' | 'stopped' | 'success' | 'failed' | 'error' | 'exception' | 'missed' | 'killed' ) uri
                      ( 'in' 'last' NUMBER ( 'second' | 'seconds' | 'minute' | 'minutes' | 'hour' | 'hours' | 'day' | 'days' ) )? ;
jobTrigger          : 'trigger' ( 'add' | 'delete' ) uri
                      ( 'running' | 'stopped' | 'success' | 'failed' | 'error' | 'exception' | 'missed' | 'killed' ) uri ;

// job schedules: 'schedule' (add|delete) <name> ...; options are read by position from child 3 or 4
jobCalendarSchedule : 'schedule' ( 'add' | 'delete' ) uri 'calendar'
                      ( NUMBER secondsHours )? ( 'before' | 'after' | 'inside' | 'outside' )? ( 'start' | 'end' | 'both' )? ;
jobCronSchedule     : 'schedule' ( 'add' | 'delete' ) uri 'cron' token+ ;
jobMonthlySchedule  : 'schedule' ( 'add' | 'delete' ) uri word+ 'of' 'month' 'at' word ;
jobDailySchedule    : 'schedule' ( 'add' | 'delete' ) uri word+ 'at' word ;
jobDateSchedule     : 'schedule' ( 'add' | 'delete' ) uri 'at' word word? ;
jobRepeatSchedule   : 'schedule' ( 'add' | 'delete' ) uri 'every' NUMBER
                      ( 'second' | 'seconds' | 'minute' | 'minutes' | 'hour' | 'hours' | 'day' | 'days' | 'week' | 'weeks' )
                      ( 'from' word word? )? ;
jobSolarSchedule    : 'schedule' ( 'add' | 'delete' ) uri ( NUMBER secondsHours )? ( 'before' | 'after' )?
                      ( 'astronomical' | 'civil' | 'nautical' | 'official' )? ( 'sunrise' | 'sunset' ) 'in' word+ ;

jobPropertySet      : 'property' 'set' uri propertySecret? propertyType? propertyName token+ ;
jobPropertyDelete   : 'property' 'delete' uri propertyName ;
jobPropertyUnset    : 'property' 'unset' uri propertyName ;
jobDescription      : 'description' uri token* ;
jobStart            : force? 'start' uri confirm? ;
jobKill             : 'kill' uri confirm? ;
jobMode             : ( 'enable' | 'disable' | 'bypass' ) uri ;
jobStatus           : 'status' full? status? uri? ;
jobStatusSubscribe  : 'status' 'subscribe' status? ( NUMBER secondsHours )? uri? ;
jobStatusUnsubscribe: 'status' 'unsubscribe' ;
jobChanges          : 'changes' uri ;
jobDiff             : 'diff' uri ( token token? )? ;
jobHistory          : 'history' full? uri ( 'last' NUMBER? secondsDays )? ;
jobHistoryClear     : 'history' 'clear' uri ;
jobOutput           : 'output' uri NUMBER? ;
jobOutputSet        : 'output' 'set' uri token+ ;
jobOutputClear      : 'output' 'clear' uri ;
jobTimeZoneSet      : 'timezone' uri token ;

// queue, topic
queueList           : 'list' full? name? ;
queueAction         : ( 'delete' | 'flush' ) name ;
topicList           : 'list' full? name? ;

// property
propertyChanges     : 'changes' uri ;
propertyDiff        : 'diff' uri ( token token? )? ;
propertyList        : 'list' full? uri ;
propertyListChange  : 'list' uri token ;
propertySet         : 'set' uri propertySecret? propertyType? propertyName token+ ;
propertyDelete      : 'delete' uri propertyName? ;
propertyUnset       : 'unset' uri propertyName ;

// protected
protectedChanges    : hostUser 'changes' ;
protectedList       : hostUser 'list' token? ;
protectedAdd        : hostUser 'add' token ;
protectedDelete     : hostUser 'delete' token ;
protectedDiff       : hostUser 'diff' ( token token? )? ;

// role
roleList            : 'list' name? ;
roleAdd             : 'add' name token* ;
roleDelete          : 'delete' name ;
roleDescription     : 'description' name token* ;

// server
serverList          : 'list' full? ;
serverLicense       : 'license' ;
serverLicenseInstance : 'license' 'instance' ;
serverLicenseRequest  : 'license' 'request' ;
serverLicenseLoad   : 'license' 'load' uri ;
serverLimits        : 'limits' full? ;

// timezone
timezoneList        : 'list' name? ;
timezonePrint       : 'print' ;
timezoneSet         : 'set' token ;

// user
userList            : 'list' full? name? ;
userAdd             : 'add' name token* ;
userAddRole         : 'role' 'add' name role+ ;
userDelete          : 'delete' name ;
userDeleteRole      : 'role' 'delete' name role+ ;
userDescription     : 'description' name token* ;
userPassword        : 'password' name? password ;
userService         : 'service' showReloadRefresh ;
userLicense         : 'license' full? name? ;
userLimits          : 'limits' ( 'reset' | full )? name? ;

// status service
statusService       : 'service' showReload ;

// host acl
hostAclChanges      : 'changes' ;
hostAclDiff         : 'diff' ( token token? )? ;
hostAclList         : 'list' token? ;
hostAclSet          : 'set' name token ;
hostAclDelete       : 'delete' name token? ;

// export, import
exportCommand       : 'export' dataType* uri uri? ( relative | verbose )* ;
importCommand       : 'import' dataType* uri uri ( updateReplace | confirm | quiet | timestamp )* token* ;

// others
clear               : 'clear' ;
quit                : 'quit' | 'exit' ;
help                : ( 'help' | '?' ) ( name token* )? ;
version             : 'version' full? ;

// flags and fixed words
self                : 'self' ;
full                : 'full' ;
confirm             : 'confirm' ;
force               : 'force' ;
hidden              : 'hidden' ;
startup             : 'startup' ;
quiet               : 'quiet' ;
relative            : 'relative' ;
verbose             : 'verbose' ;
timestamp           : 'timestamp' ;
onOff               : 'on' | 'off' ;
hostUser            : 'host' | 'user' ;
showReload          : 'show' | 'reload' ;
showReloadRefresh   : 'show' | 'reload' | 'refresh' ;
updateReplace       : 'insert' | 'update' | 'replace' ;
cronFlag            : 'raw' | 'enable' ;
dataType            : 'acls' | 'calendars' | 'configs' | 'hosts' | 'jobs' | 'properties' | 'protected'
                    | 'roles' | 'users' | 'all'
                    | 'acl' | 'calendar' | 'config' | 'host' | 'job' | 'property' | 'role' | 'user' ;
propertySecret      : 'secret' ;
propertyType        : 'environment' | 'header' | 'parameter' | 'resource' | 'system' | 'variable' ;
propertyRequired    : 'required' ;
managerType         : 'user' | 'status' ;
status              : ( 'running' | 'stopped' | 'scheduled' | 'waiting' | 'starting' | 'stopping' | 'killing'
                      | 'disabled' | 'bypass'
                      | 'success' | 'failed' | 'error' | 'exception' | 'missed' | 'killed' )+ ;
secondsHours        : 'second' | 'seconds' | 'minute' | 'minutes' | 'hour' | 'hours' ;
secondsDays         : 'second' | 'seconds' | 'minute' | 'minutes' | 'hour' | 'hours' | 'day' | 'days' ;

// values
uri                 : word ;
name                : word ;
token               : word ;
role                : word ;
password            : word ;
propertyName        : word ;
word                : WORD | NUMBER | STRING | keyword ;

// every literal above, so that names and values may look like keywords
keyword
    : '?' | 'acl' | 'acls' | 'add' | 'admin' | 'admin+' | 'after' | 'agent' | 'all' | 'announce'
    | 'astronomical' | 'at' | 'before' | 'both' | 'bypass' | 'calendar' | 'calendars' | 'cd'
    | 'change' | 'changes' | 'civil' | 'clear' | 'cluster' | 'command' | 'condition' | 'config'
    | 'configs' | 'confirm' | 'connection' | 'container' | 'copy' | 'cron' | 'custom' | 'date'
    | 'day' | 'days' | 'debug' | 'delay' | 'delete' | 'description' | 'diff' | 'disable'
    | 'disabled' | 'email' | 'enable' | 'enable+' | 'end' | 'environment' | 'error' | 'every'
    | 'exception' | 'exclude' | 'execute' | 'execute+' | 'exit' | 'export' | 'failed' | 'flush'
    | 'force' | 'from' | 'full' | 'get' | 'group' | 'header' | 'help' | 'hidden' | 'history'
    | 'host' | 'hosts' | 'hour' | 'hours' | 'ical' | 'icalendar' | 'image' | 'import' | 'in'
    | 'include' | 'info' | 'input' | 'insert' | 'inside' | 'instance' | 'job' | 'jobs' | 'json'
    | 'kill' | 'killed' | 'killing' | 'last' | 'license' | 'limits' | 'list' | 'load' | 'ls'
    | 'mail' | 'message' | 'minute' | 'minutes' | 'missed' | 'month' | 'nautical' | 'of' | 'off'
    | 'official' | 'on' | 'output' | 'outside' | 'parameter' | 'password' | 'post' | 'print'
    | 'properties' | 'property' | 'protected' | 'pwd' | 'queue' | 'quiet' | 'quit' | 'raw' | 'read'
    | 'read+' | 'refresh' | 'relative' | 'reload' | 'replace' | 'request' | 'required' | 'reset'
    | 'resource' | 'role' | 'roles' | 'running' | 'schedule' | 'scheduled' | 'second' | 'seconds'
    | 'secret' | 'self' | 'server' | 'service' | 'set' | 'show' | 'sql' | 'start' | 'starting'
    | 'startup' | 'status' | 'stopped' | 'stopping' | 'subject' | 'subscribe' | 'success'
    | 'sunrise' | 'sunset' | 'system' | 'timestamp' | 'timezone' | 'topic' | 'trigger' | 'type'
    | 'unset' | 'unsubscribe' | 'update' | 'url' | 'user' | 'users' | 'variable' | 'verbose'
    | 'version' | 'waiting' | 'warn' | 'week' | 'weeks' | 'write' | 'write+'
    ;

NUMBER  : [0-9]+ ;
// quoted text; the quotes are dropped
STRING  : ( '"' ~["\r\n]* '"' | '\'' ~['\r\n]* '\'' ) { setText(getText().substring(1, getText().length() - 1)); } ;
// any other run of non-blank characters: paths, URLs, cron fields, times, dates, k=v, --
WORD    : ~[ \t\r\n]+ ;
// hidden rather than skipped, so that error messages quote the input with its spaces
WS      : [ \t\r\n]+ -> channel(HIDDEN) ;
