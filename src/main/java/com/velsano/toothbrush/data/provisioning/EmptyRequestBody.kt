/*
 * A class without properties, which Gson serializes as an empty JSON object.
 */
package com.velsano.toothbrush.data.provisioning

class EmptyRequestBody
