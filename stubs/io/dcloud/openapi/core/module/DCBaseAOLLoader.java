// Stand-in for the uni-ad SDK (no registry serves it): the base of the SDK's ad loaders.
package io.dcloud.openapi.core.module;

public abstract class DCBaseAOLLoader {}
