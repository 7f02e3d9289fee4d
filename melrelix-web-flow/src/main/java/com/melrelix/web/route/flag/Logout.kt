package com.melrelix.web.route.flag

/**
 * Left in the session by a logout, so the next view knows the user logged out.
 */
class Logout
