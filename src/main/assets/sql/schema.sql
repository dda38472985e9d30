-- NativeSettingsStore's tables; its onCreate runs each statement once.
CREATE TABLE app_settings (
  singleton_id INTEGER PRIMARY KEY,
  muted INTEGER NOT NULL DEFAULT 0,
  updated_at_ms INTEGER
);

CREATE TABLE notification_settings (
  event_type TEXT PRIMARY KEY,
  enabled INTEGER NOT NULL DEFAULT 1,
  fixed_sound_asset TEXT,
  updated_at_ms INTEGER
);

CREATE TABLE account_cache (
  account_id TEXT PRIMARY KEY,
  login_id TEXT NOT NULL,
  fetched_at_ms INTEGER NOT NULL
);

-- Deleting the current account clears the pointer, so recordVerifiedLogin can replace it.
CREATE TABLE login_state (
  singleton_id INTEGER PRIMARY KEY,
  current_account_id TEXT REFERENCES account_cache(account_id) ON DELETE SET NULL,
  auto_login INTEGER NOT NULL DEFAULT 0
);

INSERT INTO app_settings (singleton_id) VALUES (1);
INSERT INTO login_state (singleton_id) VALUES (1);
