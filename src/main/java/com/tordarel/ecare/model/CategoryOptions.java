package com.tordarel.ecare.model;

/**
 * Element of a Category's "options" array, parsed with Gson. No field of it is read, so the
 * entries must be JSON objects but their keys are ignored.
 */
public class CategoryOptions {
}
