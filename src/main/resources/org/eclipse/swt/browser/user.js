// Preferences copied once into the embedded browser profile (see XULRunnerInitializer).
