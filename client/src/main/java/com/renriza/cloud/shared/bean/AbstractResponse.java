package com.renriza.cloud.shared.bean;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Base of every JSON reply of the Controller. The JSON carries a "type" property holding the simple
 * class name, so a reply read as AbstractResponse comes back as its real subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = BooleanResponse.class, name = "BooleanResponse"),
        @JsonSubTypes.Type(value = JobInfoResponse.class, name = "JobInfoResponse"),
        @JsonSubTypes.Type(value = StateResponse.class, name = "StateResponse"),
        @JsonSubTypes.Type(value = StringResponse.class, name = "StringResponse"),
        @JsonSubTypes.Type(value = TokenResponse.class, name = "TokenResponse")
})
public abstract class AbstractResponse {
}
