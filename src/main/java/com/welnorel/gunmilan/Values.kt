package com.welnorel.gunmilan

/**
 * One entry of assets/values.json: the result for the key in id.
 */
class Values(val id: String?, val value: String?, val mSign: String?, val fSign: String?, val desc: String?)
