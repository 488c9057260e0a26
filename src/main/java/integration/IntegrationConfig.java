package integration;

/** Settings of an outside integration, created on the engine's request. */
public class IntegrationConfig {
}
