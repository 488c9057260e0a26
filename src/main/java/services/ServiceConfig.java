package services;

/** Settings of the app's services. */
public class ServiceConfig {
}
