package com.transsion.palmsdk.data;

/**
 * Base of the authorization data that the Palm ID account hands back.
 */
public class PalmAuthInfo {
}
