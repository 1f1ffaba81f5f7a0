/*
 * Gson model of a face recognition reply: a list of results, each holding a detection box and
 * candidate subjects with similarity scores. Every field is nullable because keys missing from the
 * JSON stay null.
 */
package com.lanbevex.module_sign.activity.sign.main.face.verify.model

import com.google.gson.annotations.SerializedName

data class FaceRecoResult(
    @SerializedName("result")
    val result: List<Result>?
) {
    /**
     * box is private and Box's fields are all private, so code outside these classes can read only
     * each result's subjects.
     */
    data class Result(
        @SerializedName("box")
        private val box: Box?,
        @SerializedName("subjects")
        val subjects: List<Subject>?
    ) {
        data class Box(
            @SerializedName("probability")
            private val probability: Double?,
            @SerializedName("x_max")
            private val xMax: Double?,
            @SerializedName("y_max")
            private val yMax: Double?,
            @SerializedName("x_min")
            private val xMin: Double?,
            @SerializedName("y_min")
            private val yMin: Double?
        )

        /**
         * One candidate match: the subject's name and how similar the face was to it.
         */
        data class Subject(
            @SerializedName("subject")
            val subject: String?,
            @SerializedName("similarity")
            val similarity: Double?
        )
    }
}
