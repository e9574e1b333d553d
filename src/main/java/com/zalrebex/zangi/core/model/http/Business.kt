/*
 * Groups a profile's business section: about, industry ids, job level and income.
 */
package com.zalrebex.zangi.core.model.http

class Business {
    var about: SCAboutObject? = null
    var industry: SCObjectContainIdsList? = null
    var joblevel: SCOnliIdObject? = null
    var income: SCOnliIdObject? = null
}
