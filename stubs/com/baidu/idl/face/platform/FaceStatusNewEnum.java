// Stand-in for the Baidu face SDK's FaceStatusNewEnum (com.baidu.idl.face.platform): how a face
// capture ended.
package com.baidu.idl.face.platform;

public enum FaceStatusNewEnum {
    OK,
    DetectRemindCodeTimeout
}
