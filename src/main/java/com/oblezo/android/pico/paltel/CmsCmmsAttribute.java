/*
 * Names each login-result attribute the app reads by a constant whose key is the exact attribute
 * name, so callers look a value up with getKey instead of a literal string. Each key is the
 * constant's name in lower case with underscores turned into dots, and the constants are listed
 * alphabetically.
 */
package com.oblezo.android.pico.paltel;

/**
 * The attributes of the login result (clrw) that the app reads, as sent by the CMS and the CMMS. getKey is the
 * attribute's name in the result's attribute map.
 */
public enum CmsCmmsAttribute {
    /**
     * A key must match the sent attribute name character for character, spelling included.
     * Changing the text makes the lookup miss, while renaming a constant alone does not change
     * what is read.
     */
    APP_RATING_INITIAL_MESSAGE_INTERVAL("app.rating.initial.message.interval"),
    APP_RATING_SECONDARY_MESSAGE_INTERVAL("app.rating.secondary.message.interval"),
    CALL_QUALITY_ENABLED("call.quality.enabled"),
    CALL_QUALITY_HANDOVER_RESET_NR("call.quality.handover.reset.nr"),
    CALL_QUALITY_HANDOVER_RETRIES("call.quality.handover.retries"),
    CALL_QUALITY_HANDOVER_THRESHOLD("call.quality.handover.threshold"),
    CALL_QUALITY_INTERVAL("call.quality.interval"),
    CALL_QUALITY_MSG_INTERVAL("call.quality.msg.interval"),
    CALL_QUALITY_PACKT_LOSS_LEVEL("call.quality.packt.loss.level"),
    CALL_QUALITY_TRESHOLD("call.quality.treshold"),
    CLIENT_KEEP_ALIVE_ENABLED("client.keep.alive.enabled"),
    CLIENT_KEEP_ALIVE_TIMEOUT_MIN("client.keep.alive.timeout.min"),
    CMS_KEEP_ALIVE_RESUBMIT_INTERVAL("cms.keep.alive.resubmit.interval"),
    CMS_OFFLINE_MODE_COUNTER_LIMIT("cms.offline.mode.counter.limit"),
    CMS_SIP_PHONE_NUMBER("cms.sip.phone.number"),
    CMS_SIP_UREGISTER_TIMEOUT("cms.sip.uregister.timeout"),
    CMS_VOICE_MAIL_NUMBER("cms.voice.mail.number"),
    CONN_POLICY_DEFAULT_SETTNGS("conn.policy.default.settngs"),
    CONTENT_SHARING_ENABLE("content.sharing.enable"),
    CONTENT_SHARING_PRIMARY_IP("content.sharing.primary.ip"),
    CONTENT_SHARING_PRIMARY_PORT("content.sharing.primary.port"),
    CONTENT_SHARING_SECONDARY_IP("content.sharing.secondary.ip"),
    CONTENT_SHARING_SECONDARY_PORT("content.sharing.secondary.port"),
    EMERGENCY_VOIP_CALL_ENABLED("emergency.voip.call.enabled"),
    EMERGENCY_VOIP_CALL_INTERVAL("emergency.voip.call.interval"),
    EMERGENCY_VOIP_CALL_PRIORITY("emergency.voip.call.priority"),
    HOME_AND_GO_ENABLED("home.and.go.enabled"),
    HOME_COUNTRY_MCC("home.country.mcc"),
    HOT_FORWARDING("hot.forwarding"),
    NOTIFEYE_MUNOCOPALITY("notifeye.munocopality"),
    NUMBER_MANIPULATION_SETTING("number.manipulation.setting"),
    PUSH_SIP_DOMAIN("push.sip.domain"),
    PUSH_SIP_PORT("push.sip.port"),
    RING_LEADER_LOGIN_NAME("ring.leader.login.name"),
    SILENT_RELOGIN_INTERVAL("silent.relogin.interval"),
    SMS_MOBOLIE_LIST("sms.mobolie.list"),
    SRTP_ENABLED("srtp.enabled"),
    SRTP_LEVEL("srtp.level"),
    STUN_SETTING("stun.setting"),
    VIDEO_SETTING("video.setting"),
    VOCA_ENABLED("voca.enabled"),
    VOCA_ORGANIZATION_ENTERPRISE("voca.organization.enterprise"),
    VOCA_ORGANIZATION_LANGUAGE("voca.organization.language"),
    VOIP_CALL_HANDOVER_ENABLED("voip.call.handover.enabled"),
    WIFI_MANAGMENT_BLOCK_DURATION("wifi.managment.block.duration"),
    WIFI_MANAGMENT_CHECK_REGISTER_DELAY("wifi.managment.check.register.delay"),
    WIFI_MANAGMENT_ENABLED("wifi.managment.enabled"),
    WIFI_MANAGMENT_POPUP_DURATION("wifi.managment.popup.duration");

    /**
     * The attribute name, fixed at construction and never changed.
     */
    private final String key;

    CmsCmmsAttribute(String key) {
        this.key = key;
    }

    /**
     * The name to look up in the result's attribute set, which CMMSClrwParser fills from the CMMS
     * response's attribute map.
     */
    public String getKey() {
        return key;
    }
}
