package config;

/** Remote configuration a game may create during startup; the base activity asks for none. */
public class ConfigProvider {
}
