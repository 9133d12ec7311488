/*
 * Immutable, JSON-mapped value holding a pod's CPU and memory request and limit strings, server
 * types and node selectors. Null fields are left out when serialized. Instances come from the
 * builder or the all-args constructor, and toBuilder copies an instance for changes. The private
 * no-args constructor, forced to null fields, exists for deserialization.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PodResources {
	@JsonProperty("cpuRequest")
	String cpuRequest;

	@JsonProperty("cpuLimit")
	String cpuLimit;

	@JsonProperty("memoryRequest")
	String memoryRequest;

	@JsonProperty("memoryLimit")
	String memoryLimit;

	@JsonProperty("serverType")
	String serverType;

	@JsonProperty("localStorageServerType")
	String localStorageServerType;

	/**
	 * Passed through as given; no keys or values are checked.
	 */
	@JsonProperty("nodeSelectors")
	Map<String, String> nodeSelectors;

	@Override
	public String toString() {
		// Lists every field by name through the project's ToStringBuilder, nodeSelectors included.
		return new ToStringBuilder(this).append("cpuRequest", cpuRequest).append("cpuLimit", cpuLimit)
				.append("memoryRequest", memoryRequest).append("memoryLimit", memoryLimit)
				.append("serverType", serverType).append("localStorageServerType", localStorageServerType)
				.append("nodeSelectors", nodeSelectors).toString();
	}
}
