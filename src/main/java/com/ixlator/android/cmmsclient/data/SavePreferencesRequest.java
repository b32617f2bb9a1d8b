/*
 * Wraps a list of service definitions so it can be sent as a JSON request body.
 */
package com.ixlator.android.cmmsclient.data;

import com.google.gson.Gson;
import com.rest.android.cmsclient.data.Jsonable;
import java.io.Serializable;
import java.util.List;

public class SavePreferencesRequest implements Jsonable, Serializable {

    private List<ServiceDefinition> services;

    public SavePreferencesRequest(List<ServiceDefinition> services) {
        this.services = services;
    }

    /**
     * A fresh Gson writes a single "services" key holding each definition's type and attributes;
     * under Gson's default settings a null list is left out.
     */
    @Override
    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public List<ServiceDefinition> getServices() {
        return services;
    }

    @Override
    public String toString() {
        return "SavePreferencesRequest{" +
                "services=" + services +
                "}";
    }
}
