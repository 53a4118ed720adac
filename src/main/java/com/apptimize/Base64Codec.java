package com.apptimize;

// SKELETON, owner F: to be written
class Base64Codec {
}
