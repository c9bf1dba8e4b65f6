-- Metadb schema of the alarm service (MariaDB / MySQL). Applied at every start, so each statement
-- is idempotent. Times are DATETIME(6): cursors and claims compare them with microsecond values.
-- JSON is kept as text.

-- ---------------------------------------------------------------------------------------------
-- Alarm rules, templates, detect rules and metric metadata
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `ocp2_alarm_rule` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `gmt_create` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `gmt_modified` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `created_by` VARCHAR(128) NULL,
  `modified_by` VARCHAR(128) NULL,
  `alarm_type` VARCHAR(128) NOT NULL,
  `app_type` VARCHAR(64) NULL,
  `scope` VARCHAR(64) NULL,
  `level` INT NULL,
  `duration_seconds` INT NULL,
  `evaluation_interval_seconds` INT NULL,
  `resolve_timeout_seconds` INT NULL,
  `is_build_in` TINYINT(1) NULL,
  `is_enabled` TINYINT(1) NULL,
  `auto_resolved` TINYINT(1) NULL,
  `expression` TEXT NULL,
  `match_conditions_json` TEXT NULL,
  `target_labels_json` TEXT NULL,
  `alarm_targets` MEDIUMTEXT NULL,
  `name_i18n` TEXT NULL,
  `name_i18n_key` VARCHAR(256) NULL,
  `summary_template_i18n` TEXT NULL,
  `summary_template_i18n_key` VARCHAR(256) NULL,
  `description_template_i18n` TEXT NULL,
  `description_template_i18n_key` VARCHAR(256) NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_alarm_rule_alarm_type` (`alarm_type`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ocp_alarm_template` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_time` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `update_time` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `app_type` VARCHAR(64) NULL,
  `is_enabled` TINYINT(1) NULL,
  `is_built_in` TINYINT(1) NULL,
  `alarm_targets_json` MEDIUMTEXT NULL,
  `name_i18n` TEXT NULL,
  `name_i18n_key` VARCHAR(256) NULL,
  `description_i18n` TEXT NULL,
  `description_i18n_key` VARCHAR(256) NULL,
  PRIMARY KEY (`id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- alarm_template_id 0 is the default template, which has no row in ocp_alarm_template.
CREATE TABLE IF NOT EXISTS `ocp_alarm_detect_rule` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_time` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `update_time` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `alarm_template_id` BIGINT NOT NULL DEFAULT 0,
  `alarm_type` VARCHAR(128) NULL,
  `alarm_metric` VARCHAR(1024) NULL,
  `expression_type` VARCHAR(32) NULL,
  `expression` TEXT NULL,
  `level` INT NULL,
  `duration_seconds` INT NULL,
  `evaluation_interval_seconds` INT NULL,
  `resolve_timeout_seconds` INT NULL,
  `is_default` TINYINT(1) NULL,
  `modify_mark` INT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_detect_rule_alarm_type` (`alarm_type`),
  KEY `idx_detect_rule_template` (`alarm_template_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ocp2_alarm_metric_meta` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `gmt_create` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `gmt_modified` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `alarm_metric` VARCHAR(256) NULL,
  `metric_expression` TEXT NULL,
  `aggregate_rules` TEXT NULL,
  `is_built_in` TINYINT(1) NULL,
  `meta_type` VARCHAR(64) NULL,
  `metric_interval` INT NULL,
  `metric_meta_id` BIGINT NULL,
  `metric_class_name` VARCHAR(256) NULL,
  `metric_group_name` VARCHAR(256) NULL,
  `metric_name` VARCHAR(256) NULL,
  `window_size_seconds` INT NULL,
  `app_type` VARCHAR(64) NULL,
  `scope` VARCHAR(64) NULL,
  `target_labels` VARCHAR(1024) NULL,
  `name_i18n` TEXT NULL,
  `name_i18n_key` VARCHAR(256) NULL,
  `description_i18n` TEXT NULL,
  `description_i18n_key` VARCHAR(256) NULL,
  `unit_i18n` TEXT NULL,
  `unit_i18n_key` VARCHAR(256) NULL,
  `unit_name` VARCHAR(64) NULL,
  `value_typical` DOUBLE NULL,
  `value_max_limit` DOUBLE NULL,
  `value_min_limit` DOUBLE NULL,
  `route_type` VARCHAR(64) NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_alarm_metric_meta_alarm_metric` (`alarm_metric`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ocp2_template_variable_meta` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `gmt_create` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `gmt_modified` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `category` VARCHAR(64) NULL,
  `name` VARCHAR(128) NULL,
  `description1` VARCHAR(1024) NULL,
  `description2` VARCHAR(1024) NULL,
  `description3` VARCHAR(1024) NULL,
  `description_i18n_key` VARCHAR(256) NULL,
  PRIMARY KEY (`id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `alarm_metric` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `gmt_create` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `gmt_modified` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `alarm_type` VARCHAR(128) NULL,
  `metric` VARCHAR(256) NULL,
  `min_step` BIGINT NULL,
  `labels` TEXT NULL,
  `groupby_labels` TEXT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_alarm_metric_alarm_type` (`alarm_type`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `alarm_rule_collect_group` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `gmt_create` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `gmt_modified` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `alarm_type` VARCHAR(128) NULL,
  `collect_group_type` VARCHAR(128) NULL,
  PRIMARY KEY (`id`),
  KEY `idx_rule_collect_group_alarm_type` (`alarm_type`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Groups, subscriptions, channels, silences, inhibitions
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `ocp2_alarm_group` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `gmt_create` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `gmt_modified` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `created_by` VARCHAR(128) NULL,
  `modified_by` VARCHAR(128) NULL,
  `name` VARCHAR(256) NULL,
  `is_build_in` TINYINT(1) NULL,
  `alarm_types_json` MEDIUMTEXT NULL,
  `name_i18n` TEXT NULL,
  `name_i18n_key` VARCHAR(256) NULL,
  PRIMARY KEY (`id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ocp2_alarm_group_alarm_type` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `update_time` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `group_id` BIGINT NOT NULL,
  `alarm_type` VARCHAR(128) NOT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_group_alarm_type_group` (`group_id`),
  KEY `idx_group_alarm_type_type` (`alarm_type`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ocp2_alarm_subscription` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `gmt_create` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `gmt_modified` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `created_by` VARCHAR(128) NULL,
  `modified_by` VARCHAR(128) NULL,
  `uid` VARCHAR(128) NULL,
  `is_enabled` TINYINT(1) NULL,
  `message_language` VARCHAR(32) NULL,
  `receive_recover_message` TINYINT(1) NULL,
  `app_type_list` VARCHAR(1024) NOT NULL DEFAULT '',
  `condition_json` MEDIUMTEXT NULL,
  `level_channels_settings_json` TEXT NULL,
  `channels_rate_limit_json` TEXT NULL,
  PRIMARY KEY (`id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ocp2_alarm_send_statistics` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `uid` VARCHAR(128) NULL,
  `channel_id` BIGINT NULL,
  `subscription_id` BIGINT NULL,
  `sent_at` DATETIME(6) NULL,
  `notification_id` BIGINT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_send_statistics_user` (`uid`, `channel_id`, `sent_at`),
  KEY `idx_send_statistics_channel` (`channel_id`, `sent_at`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ocp2_alarm_channel` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `gmt_create` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `gmt_modified` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `update_time` DATETIME(6) NULL,
  `created_by` VARCHAR(128) NULL,
  `modified_by` VARCHAR(128) NULL,
  `is_default` TINYINT(1) NULL,
  `last_sent_at` DATETIME(6) NULL,
  `channel_type` VARCHAR(64) NULL,
  `recipient_addr_source` VARCHAR(64) NULL,
  `response_validation` TEXT NULL,
  `channel_settings_json` MEDIUMTEXT NULL,
  `is_aggregation_enabled` TINYINT(1) NULL,
  `aggregation_rule_json` TEXT NULL,
  `is_recover_aggregation_enabled` TINYINT(1) NULL,
  `recover_aggregation_rule_json` TEXT NULL,
  `name_i18n` TEXT NULL,
  `name_i18n_key` VARCHAR(256) NULL,
  `message_template_i18n` MEDIUMTEXT NULL,
  `message_template_i18n_key` VARCHAR(256) NULL,
  `aggregation_message_template_i18n` MEDIUMTEXT NULL,
  `aggregation_message_template_i18n_key` VARCHAR(256) NULL,
  `recover_message_template_i18n` MEDIUMTEXT NULL,
  `recover_message_template_i18n_key` VARCHAR(256) NULL,
  `recover_aggregation_message_template_i18n` MEDIUMTEXT NULL,
  `recover_aggregation_message_template_i18n_key` VARCHAR(256) NULL,
  `is_enabled` TINYINT(1) NULL,
  `repeat_send_interval` INT NULL,
  `repeat_send_count` INT NULL,
  PRIMARY KEY (`id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ocp2_alarm_filter` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `gmt_create` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `gmt_modified` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `created_by` VARCHAR(128) NULL,
  `modified_by` VARCHAR(128) NULL,
  `description` TEXT NULL,
  `app_type` VARCHAR(64) NULL,
  `scope` VARCHAR(64) NULL,
  `match_conditions_json` TEXT NULL,
  `alarm_types_json` MEDIUMTEXT NULL,
  `until_at` DATETIME(6) NULL,
  `filter_time_range_json` TEXT NULL,
  `alarm_labels` TEXT NULL,
  `alarm_targets` MEDIUMTEXT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_alarm_filter_until_at` (`until_at`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Silences moved out of ocp2_alarm_filter once expired. id is the original filter id.
CREATE TABLE IF NOT EXISTS `ocp2_alarm_filter_history` (
  `id` BIGINT NOT NULL,
  `gmt_create` DATETIME(6) NULL,
  `gmt_modified` DATETIME(6) NULL,
  `created_by` VARCHAR(128) NULL,
  `modified_by` VARCHAR(128) NULL,
  `description` TEXT NULL,
  `app_type` VARCHAR(64) NULL,
  `scope` VARCHAR(64) NULL,
  `match_conditions_json` TEXT NULL,
  `alarm_types_json` MEDIUMTEXT NULL,
  `until_at` DATETIME(6) NULL,
  `filter_time_range_json` TEXT NULL,
  `alarm_labels` TEXT NULL,
  `alarm_targets` MEDIUMTEXT NULL,
  PRIMARY KEY (`id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ocp2_alarm_inhibit` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `gmt_create` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `gmt_modified` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `is_enabled` TINYINT(1) NULL,
  `inhibit_rule_yaml` TEXT NULL,
  `name_i18n` TEXT NULL,
  `name_i18n_key` VARCHAR(256) NULL,
  `description_i18n` TEXT NULL,
  `description_i18n_key` VARCHAR(256) NULL,
  PRIMARY KEY (`id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Alarm events, their history and records, notifications
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `ocp2_alarm_event` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `gmt_create` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `gmt_modified` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `alarm_type` VARCHAR(128) NULL,
  `app_type` VARCHAR(64) NULL,
  `scope` VARCHAR(64) NULL,
  `level` INT NULL,
  `status` VARCHAR(32) NULL,
  `target` VARCHAR(2048) NULL,
  `alarm_target` VARCHAR(2048) NULL,
  `summary` TEXT NULL,
  `description` MEDIUMTEXT NULL,
  `active_at` DATETIME(6) NULL,
  `resolved_at` DATETIME(6) NULL,
  `labels_json` MEDIUMTEXT NULL,
  `updated_at` DATETIME(6) NULL,
  `status_updated_at` DATETIME(6) NULL,
  PRIMARY KEY (`id`),
  KEY `idx_alarm_event_type_target` (`alarm_type`, `target`(255)),
  KEY `idx_alarm_event_status` (`status`),
  KEY `idx_alarm_event_gmt_modified` (`gmt_modified`),
  KEY `idx_alarm_event_updated_at` (`updated_at`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ocp2_alarm_event_history` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `alarm_id` BIGINT NOT NULL,
  `gmt_create` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `gmt_modified` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `alarm_type` VARCHAR(128) NULL,
  `app_type` VARCHAR(64) NULL,
  `scope` VARCHAR(64) NULL,
  `level` INT NULL,
  `status` VARCHAR(32) NULL,
  `target` VARCHAR(2048) NULL,
  `alarm_target` VARCHAR(2048) NULL,
  `summary` TEXT NULL,
  `description` MEDIUMTEXT NULL,
  `active_at` DATETIME(6) NULL,
  `resolved_at` DATETIME(6) NULL,
  `labels_json` MEDIUMTEXT NULL,
  `updated_at` DATETIME(6) NULL,
  `status_updated_at` DATETIME(6) NULL,
  PRIMARY KEY (`id`),
  KEY `idx_alarm_event_history_alarm_id` (`alarm_id`),
  KEY `idx_alarm_event_history_active_at` (`active_at`),
  KEY `idx_alarm_event_history_gmt_modified` (`gmt_modified`),
  KEY `idx_alarm_event_history_updated_at` (`updated_at`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ocp_alarm_event_record` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_time` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `alarm_id` BIGINT NOT NULL,
  `status` VARCHAR(32) NOT NULL,
  `level` INT NOT NULL,
  `labels` MEDIUMTEXT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_alarm_event_record_alarm_id` (`alarm_id`),
  KEY `idx_alarm_event_record_create_time` (`create_time`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `event_snapshot` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_time` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `event_type` VARCHAR(64) NULL,
  `event_id` BIGINT NULL,
  `snapshot_path` VARCHAR(1024) NULL,
  `svr_ip` VARCHAR(64) NULL,
  PRIMARY KEY (`id`),
  KEY `idx_event_snapshot_event` (`event_id`, `event_type`),
  KEY `idx_event_snapshot_create_time` (`create_time`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One row per reader of the event stream (module): how far it has read, by update time.
CREATE TABLE IF NOT EXISTS `event_process_point` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_time` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `update_time` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `module` VARCHAR(128) NOT NULL,
  `counter` BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_event_process_point_module` (`module`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ocp2_alarm_notification` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `gmt_create` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `gmt_modified` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `recipient_uid` VARCHAR(128) NULL,
  `recipient_addr` VARCHAR(1024) NULL,
  `channel_id` BIGINT NULL,
  `app_type` VARCHAR(64) NULL,
  `alarm_type` VARCHAR(128) NULL,
  `level` INT NULL,
  `status` VARCHAR(32) NULL,
  `is_aggregated` TINYINT(1) NULL,
  `message` MEDIUMTEXT NULL,
  `message_type` VARCHAR(32) NULL,
  `channel_response` TEXT NULL,
  `generated_at` DATETIME(6) NULL,
  `sent_at` DATETIME(6) NULL,
  `retry_times` INT NULL,
  `labels_json` MEDIUMTEXT NULL,
  `alarm_ids_json` TEXT NULL,
  `scope` VARCHAR(64) NULL,
  PRIMARY KEY (`id`),
  KEY `idx_alarm_notification_status` (`status`, `gmt_create`),
  KEY `idx_alarm_notification_sent_at` (`sent_at`),
  KEY `idx_alarm_notification_gmt_create` (`gmt_create`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Notifications moved out of ocp2_alarm_notification once expired. id is the original id.
CREATE TABLE IF NOT EXISTS `ocp2_alarm_notification_history` (
  `id` BIGINT NOT NULL,
  `gmt_create` DATETIME(6) NULL,
  `gmt_modified` DATETIME(6) NULL,
  `recipient_uid` VARCHAR(128) NULL,
  `recipient_addr` VARCHAR(1024) NULL,
  `channel_id` BIGINT NULL,
  `app_type` VARCHAR(64) NULL,
  `alarm_type` VARCHAR(128) NULL,
  `level` INT NULL,
  `status` VARCHAR(32) NULL,
  `is_aggregated` TINYINT(1) NULL,
  `message` MEDIUMTEXT NULL,
  `message_type` VARCHAR(32) NULL,
  `channel_response` TEXT NULL,
  `generated_at` DATETIME(6) NULL,
  `sent_at` DATETIME(6) NULL,
  `retry_times` INT NULL,
  `labels_json` MEDIUMTEXT NULL,
  `alarm_ids_json` TEXT NULL,
  `scope` VARCHAR(64) NULL,
  PRIMARY KEY (`id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ocp_alarm_event_notification` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `create_time` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `alarm_id` BIGINT NOT NULL,
  `alarm_notification_id` BIGINT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_event_notification_alarm_id` (`alarm_id`),
  KEY `idx_event_notification_notification_id` (`alarm_notification_id`),
  KEY `idx_event_notification_create_time` (`create_time`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ocp2_alarm_overview` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `rule_type` VARCHAR(64) NULL,
  `alarm_type` VARCHAR(128) NULL,
  `alarm_target` VARCHAR(2048) NULL,
  `app_type` VARCHAR(64) NULL,
  `scope` VARCHAR(64) NULL,
  `count` BIGINT NULL,
  `extra_data` MEDIUMTEXT NOT NULL,
  `start_time` DATETIME(6) NULL,
  `end_time` DATETIME(6) NULL,
  `task_id` BIGINT NOT NULL DEFAULT 0,
  `active_at` DATETIME(6) NULL,
  PRIMARY KEY (`id`),
  KEY `idx_alarm_overview_task_rule` (`task_id`, `rule_type`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Long-running alarm tasks claimed by executors. start_at keeps microseconds: an executor finds
-- the rows it has just claimed by start_at equal to the time it claimed them with.
CREATE TABLE IF NOT EXISTS `ocp_global_task` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `gmt_create` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `gmt_modified` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
  `uuid` VARCHAR(64) NOT NULL,
  `task_type` VARCHAR(64) NOT NULL,
  `target` VARCHAR(1024) NULL,
  `parameters` TEXT NULL,
  `interval_seconds` INT NULL,
  `status` VARCHAR(32) NOT NULL,
  `executor_name` VARCHAR(128) NULL,
  `create_at` DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  `start_at` DATETIME(6) NULL,
  `end_at` DATETIME(6) NULL,
  `heartbeat_at` DATETIME(6) NULL,
  `result` VARCHAR(1024) NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_global_task_uuid` (`uuid`),
  KEY `idx_global_task_status` (`status`, `task_type`),
  KEY `idx_global_task_executor` (`executor_name`, `status`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ocp_ob_error_code` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `error_code` INT NOT NULL,
  `error_code_definition` VARCHAR(512) NOT NULL,
  `error_code_description` TEXT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_ob_error_code_error_code` (`error_code`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Aggregated SQL statistics: timestamp in epoch seconds, tags and fields as JSON.
CREATE TABLE IF NOT EXISTS `sql_aggregate_data` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `timestamp` BIGINT NOT NULL,
  `tags` TEXT NULL,
  `fields` TEXT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_sql_aggregate_data_timestamp` (`timestamp`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Monitor metric metadata (read by metric diagrams)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `metric_class` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `class_key` VARCHAR(128) NOT NULL,
  `name` VARCHAR(256) NULL,
  `name_i18n_key` VARCHAR(256) NULL,
  `scope` VARCHAR(32) NULL,
  `type` VARCHAR(32) NULL,
  PRIMARY KEY (`id`),
  KEY `idx_metric_class_key` (`class_key`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `metric_group` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `group_key` VARCHAR(128) NOT NULL,
  `class_name` VARCHAR(128) NULL,
  `name` VARCHAR(256) NULL,
  `name_i18n_key` VARCHAR(256) NULL,
  `dimension` VARCHAR(128) NULL,
  PRIMARY KEY (`id`),
  KEY `idx_metric_group_key` (`class_name`, `group_key`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `metric_meta` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `metric_key` VARCHAR(256) NOT NULL,
  `class_name` VARCHAR(128) NULL,
  `group_name` VARCHAR(128) NULL,
  `dimension` VARCHAR(128) NULL,
  `min_version` VARCHAR(64) NULL,
  `max_version` VARCHAR(64) NULL,
  `is_built_in` TINYINT(1) NULL,
  `name` VARCHAR(256) NULL COMMENT 'display name (English); the key when empty',
  `name_i18n_key` VARCHAR(256) NULL,
  `name_cn` VARCHAR(256) NULL,
  `name_tw` VARCHAR(256) NULL,
  `description` VARCHAR(1024) NULL COMMENT 'English',
  `description_i18n_key` VARCHAR(256) NULL,
  `description_cn` VARCHAR(1024) NULL,
  `description_tw` VARCHAR(1024) NULL,
  `unit` VARCHAR(64) NULL,
  `interval_seconds` INT NOT NULL DEFAULT 60 COMMENT 'collection interval',
  `labels` VARCHAR(1024) NULL COMMENT 'comma list of the label names the metric carries',
  `alarm_enabled` TINYINT(1) NOT NULL DEFAULT 1,
  `display_by_default` TINYINT(1) NOT NULL DEFAULT 0,
  `sort_order` INT NULL,
  `app` VARCHAR(64) NULL,
  PRIMARY KEY (`id`),
  KEY `idx_metric_meta_key` (`metric_key`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Managed inventory and its tags
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `ob_cluster` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(128) NOT NULL,
  `ob_cluster_id` BIGINT NULL,
  `ob_version` VARCHAR(64) NULL,
  PRIMARY KEY (`id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `ob_tenant` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `cluster_id` BIGINT NOT NULL,
  `ob_tenant_id` BIGINT NULL,
  `name` VARCHAR(128) NOT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_ob_tenant_cluster_id` (`cluster_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `obproxy_cluster` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(128) NOT NULL,
  PRIMARY KEY (`id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `compute_host` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(128) NULL,
  `ip` VARCHAR(64) NOT NULL,
  PRIMARY KEY (`id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `logservice_cluster` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(128) NOT NULL,
  PRIMARY KEY (`id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `tag` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `tag_key` VARCHAR(128) NOT NULL,
  `tag_value` VARCHAR(256) NULL,
  PRIMARY KEY (`id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `tag_resource_mapping` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `tag_id` BIGINT NOT NULL,
  `resource_id` BIGINT NOT NULL,
  `resource_type` VARCHAR(32) NOT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_tag_resource_mapping_resource` (`resource_type`, `resource_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Leases of named locks shared by the servers on this metadb (core.distributed.lock.JdbcLockManager).
CREATE TABLE IF NOT EXISTS ocp_distributed_lock (
    lock_key VARCHAR(255) NOT NULL COMMENT 'lock name',
    owner VARCHAR(128) NOT NULL COMMENT 'holder: server id and thread id',
    expire_at DATETIME(3) NOT NULL COMMENT 'UTC time at which the lease ends',
    PRIMARY KEY (lock_key)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- metric samples of the monitor module (MetricSampleStore): one row per sample
CREATE TABLE IF NOT EXISTS `monitor_metric_sample` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `metric` VARCHAR(128) NOT NULL COMMENT 'metric key',
  `labels` TEXT NOT NULL COMMENT 'labels as JSON object with sorted keys',
  `ts` BIGINT NOT NULL COMMENT 'epoch seconds',
  `value` DOUBLE NULL,
  PRIMARY KEY (`id`),
  KEY `idx_metric_ts` (`metric`, `ts`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Task instances written by the task engine (core.task); one row per submitted template run.
CREATE TABLE IF NOT EXISTS `task_instance` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NOT NULL,
  `type` VARCHAR(32) NOT NULL,
  `state` VARCHAR(32) NOT NULL,
  `start_time` DATETIME NULL,
  `end_time` DATETIME NULL,
  PRIMARY KEY (`id`),
  KEY `idx_task_instance_name_state` (`name`, `state`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
