// Stand-in for Google Play services' Scope: the name of an OAuth scope.
package com.google.android.gms.common.api

class Scope(val scopeUri: String)
