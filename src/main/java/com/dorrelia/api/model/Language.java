/*
 * Language choices stored by name in GlobalSettings, where EN is the fallback.
 */
package com.dorrelia.api.model;

/**
* Languages
*/
public enum Language {
    EN, KO, UNDEFINED
}
