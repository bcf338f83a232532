/*
 * Reads and writes user ranking records and event entries in Firestore for the app's views. Each
 * public method first checks for an active network, then runs one query or document write and
 * reports the outcome through a lambda or a view interface method; when offline it reports failure
 * at once without touching Firestore. Ranking lists come from getQuery, which keeps only records
 * with velocity of 1 or more, sorts by velocity descending and caps at 100. User lookups match the
 * id field and hand back the first matching snapshot, which callers pass into updateMyVelocity,
 * updateUserInfo or withDrawUser to write through its reference.
 */
package com.draronia.baseballking.network

import android.content.Context
import android.net.ConnectivityManager
import com.draronia.baseballking.model.FilterModel
import com.draronia.baseballking.util.StringUtils
import com.draronia.baseballking.util.UserInfoUtils
import com.draronia.baseballking.view.view_inerface.CheckUserInfoView
import com.draronia.baseballking.view.view_inerface.InputUserView
import com.draronia.baseballking.view.view_inerface.IntroView
import com.draronia.baseballking.view.view_inerface.RankingView
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.Query

/**
 * Holds no mutable state of its own; every Firestore handle is fetched again on each access, so
 * methods can be called in any order.
 */
object FirestoreManager {

    /**
     * Field keys of a ranking document, used both in queries and in the maps written by the update
     * methods.
     */
    const val TIME_STAMP = "ts"
    const val BAN_STATUS = "ban_status"
    const val ID = "id"
    const val NICKNAME = "nickname"
    const val CITY = "city"
    const val SCHOOL_CODE = "school_code"
    const val SCHOOL_NAME = "school_name"
    const val SCHOOL_GRADE = "school_grade"
    const val VELOCITY = "velocity"

    /**
     * getQuery has no branch for this value, so a filter target of ALL, like any other unmatched
     * target, gets the unfiltered top-100 query.
     */
    const val ALL = "all"

    /**
     * Runs on every access of rankingDocument or eventDocument and reapplies the same settings
     * each time. Local persistence is off, so there is no on-device cache to answer queries
     * offline, which is why every method checks the network first.
     */
    private fun getDb() : FirebaseFirestore {
        val db = FirebaseFirestore.getInstance()
        val settings = FirebaseFirestoreSettings.Builder()
            .setPersistenceEnabled(false)
            .build()
        db.setFirestoreSettings(settings)
        return db
    }

    /**
     * A computed getter, so each use builds a fresh CollectionReference through getDb.
     */
    private val rankingDocument : CollectionReference
        get() = getDb().collection("ranking")

    private val eventDocument : CollectionReference
        get() = getDb().collection("event")


    // 이벤트 정보
    fun getEventInfo(context: Context, onResult: (Boolean, List<DocumentSnapshot>?) -> Unit) {
        if (isNetworkConnected(context)) {
            // eventQuery sorts event documents by their idx field in ascending order; on success
            // the callback receives that ordered list.
            val query : Query = eventQuery
            query.get().addOnCompleteListener {
                if (it.isSuccessful) {
                    it.result?.documents?.apply {
                        onResult(true, this)
                    }
                } else {
                    onResult(false, null)
                }
            }
        } else {
            onResult(false, null)
        }

    }



    // 랭킹 정보 (전체인원과 필터링을 사용하지 않은 리스트의 경우 함께 사용)
    fun getRankInfo(view: RankingView, filter: FilterModel) {
        // The view must also be a Context, or this cast throws ClassCastException before any query
        // runs.
        if (isNetworkConnected(view as Context)) {
            val query : Query = getQuery(filter)
            query.get().addOnCompleteListener {
                if (it.isSuccessful) {
                    it.result?.documents?.apply {
                        // handleMyRankResult is called before setRankInfo with the same list; on
                        // failure or when offline both receive null in that same order.
                        view.handleMyRankResult(this, filter)
                        view.setRankInfo(this)
                    }
                } else {
                    view.handleMyRankResult(null, filter)
                    view.setRankInfo(null)
                }
            }
        } else {
            view.handleMyRankResult(null, filter)
            view.setRankInfo(null)
        }
    }




    // 우리 학교 랭킹 정보
    fun getMySchoolRankInfo(view: RankingView, filter : FilterModel) {
        if (isNetworkConnected(view as Context)) {
            val query : Query = getQuery(filter)
            query.get().addOnCompleteListener {
                if (it.isSuccessful) {
                    it.result?.documents?.apply {
                        // Uses the same top-100 query builder as getRankInfo, but the results go
                        // only to handleMySchoolResult.
                        view.handleMySchoolResult(this, filter)
                    }
                } else {
                    view.handleMySchoolResult(null, filter)
                }
            }
        } else {
            view.handleMySchoolResult(null, filter)
        }
    }



    // ID를 이용하여 리스트에 데이터가 있는지 조회
    fun getUserInfoFromId(view : IntroView, userId : String) {
        if (isNetworkConnected(view as Context)) {
            val query : Query = getMyRankQuery(userId)
            query.get().addOnCompleteListener {
                if (it.isSuccessful) {
                    val documents = it.result?.documents
                    if (documents != null && documents.isNotEmpty()) {
                        // Only the first matching document is reported; if several records share
                        // this id, the others are ignored.
                        view.onResult(true, userId, documents[0])

                    } else {
                        view.onResult(false, userId, null)
                    }
                } else if (it.isCanceled) {
                    // A failed task is reported by the failure listener alone.
                    view.onError()
                }
            }.addOnFailureListener {
                view.onError()
            }
        } else {
            view.onError()
        }
    }


    // 사용자 초기 유저 정보 추가
    fun uploadUserInfo(context: Context, data : Map<String, Any>, onResult: (Boolean) -> Unit) {
        if (isNetworkConnected(context)) {
            // add() always creates a new document with a generated key and does not look for an
            // existing record with the same id; checkReduplicateUser runs that lookup separately.
            rankingDocument.add(data).addOnSuccessListener {
                onResult(true)
            }.addOnFailureListener {
                onResult(false)
            }
        } else {
            onResult(false)
        }
    }

    // 사용자 속도 정보 업데이트
    fun updateMyVelocity(view : CheckUserInfoView, prevDocument : DocumentSnapshot, velocity: Int) {
        // Only velocity and ts are overwritten; the other fields stay as they are. For example,
        // velocity 120 writes velocity = 120 and ts = the current time formatted by
        // StringUtils.convertSystemTime.
        prevDocument.reference.update(mutableMapOf<String, Any>(
            VELOCITY to velocity,
            TIME_STAMP to StringUtils.convertSystemTime(System.currentTimeMillis()),
        )).addOnSuccessListener {
            view.handleUploadUserInfoResult(true)
        }.addOnFailureListener {
            view.handleUploadUserInfoResult(false)
        }
    }

    // 사용자 정보 삭제
    fun withDrawUser(view : CheckUserInfoView, prevDocument : DocumentSnapshot) {
        if (isNetworkConnected(view as Context)) {
            // The delete goes through the snapshot's own reference. Success and failure reach the
            // same handleUploadUserInfoResult that the update methods use, so the callback alone
            // does not tell a delete from an update.
            prevDocument.reference.delete().addOnSuccessListener {
                view.handleUploadUserInfoResult(true)
            }.addOnFailureListener {
                view.handleUploadUserInfoResult(false)
            }
        } else {
            view.handleUploadUserInfoResult(false)
        }
    }

    // 닉네임, 지역, 학교 업데이트
    fun updateUserInfo(view : CheckUserInfoView, prevDocument : DocumentSnapshot) {
        if (isNetworkConnected(view as Context)) {
            // Values are read from UserInfoUtils at call time, so they must be set before this is
            // called; id, velocity and ts are left unchanged.
            prevDocument.reference.update(mutableMapOf<String, Any>(
                NICKNAME to UserInfoUtils.nickname,
                CITY to UserInfoUtils.city,
                SCHOOL_CODE to UserInfoUtils.schoolCode,
                SCHOOL_GRADE to UserInfoUtils.schoolGrade,
                SCHOOL_NAME to UserInfoUtils.schoolName,
            )).addOnSuccessListener {
                view.handleUploadUserInfoResult(true)
            }.addOnFailureListener {
                view.handleUploadUserInfoResult(false)
            }
        } else {
            view.handleUploadUserInfoResult(false)
        }
    }




    // 조건 별 리스트 가져오기 (TOP100)
    private fun getQuery(filter : FilterModel) : Query {
        // The filter target selects which field is matched against subTarget. For example, target
        // SCHOOL_CODE gives school_code == subTarget, velocity >= 1, sorted by velocity
        // descending, at most 100 documents. Firestore needs the first orderBy to be on the range
        // field, which velocity satisfies in every branch.
        return when (filter.target) {
            SCHOOL_GRADE -> {
                rankingDocument
                    .whereEqualTo(SCHOOL_GRADE, filter.subTarget)
                    .whereGreaterThanOrEqualTo(VELOCITY, 1)
                    .orderBy(VELOCITY, Query.Direction.DESCENDING).limit(100)
            }

            SCHOOL_CODE -> {
                rankingDocument
                    .whereEqualTo(SCHOOL_CODE, filter.subTarget)
                    .whereGreaterThanOrEqualTo(VELOCITY, 1)
                    .orderBy(VELOCITY, Query.Direction.DESCENDING).limit(100)
            }

            CITY -> {
                rankingDocument
                    .whereEqualTo(CITY, filter.subTarget)
                    .whereGreaterThanOrEqualTo(VELOCITY, 1)
                    .orderBy(VELOCITY, Query.Direction.DESCENDING).limit(100)
            }

            else -> {
                // Any target other than the three field names lands here, with no equality filter.
                rankingDocument
                    .whereGreaterThanOrEqualTo(VELOCITY, 1)
                    .orderBy(VELOCITY, Query.Direction.DESCENDING).limit(100)
            }
        }
    }

    private val eventQuery : Query
        get() = eventDocument.orderBy("idx", Query.Direction.ASCENDING)

    /**
     * Matches on the stored id field, not on the Firestore document key.
     */
    private fun getMyRankQuery(userId: String) =
        rankingDocument.whereEqualTo(ID, userId)


    /**
     * Exact-match query on nickname; differences in case or spacing count as different names.
     */
    private fun getNicknameQuery(nickName: String) =
        rankingDocument.whereEqualTo(NICKNAME, nickName)

    // 내 정보 등록 여부 확인
    fun checkMyRankExist(view : CheckUserInfoView, userId : String) {
        if (isNetworkConnected(view as Context)) {
            getMyRankQuery(userId).get().addOnCompleteListener {
                if (it.isSuccessful) {
                    val documents = it.result?.documents
                    if (documents != null && documents.isNotEmpty()) {
                        // true plus the first matching snapshot means a record exists; a failed
                        // query and an empty result both give false with null.
                        view.handleCheckUserInfo(true, documents[0])
                    } else {
                        view.handleCheckUserInfo(false, null)
                    }
                } else {
                    view.handleCheckUserInfo(false, null)
                }
            }
        } else {
            view.handleCheckUserInfo(false, null)
        }
    }

    // 기존 속도 데이터 확인
    fun checkMyVelocity(context : Context, userId : String, onResult: (Boolean, DocumentSnapshot?) -> Unit) {
        if (isNetworkConnected(context)) {
            // Runs the same id lookup as checkMyRankExist, but reports through a lambda instead of
            // a view.
            getMyRankQuery(userId).get().addOnCompleteListener {
                if (it.isSuccessful) {
                    val documents = it.result?.documents
                    if (documents != null && documents.isNotEmpty()) {
                        onResult(true, documents[0])
                    } else {
                        onResult(false, null)
                    }
                } else {
                    onResult(false, null)
                }
            }
        } else {
            onResult(false, null)
        }
    }


    // ID를 이용하여 리스트에 데이터가 있는지 조회
    fun checkReduplicateUser(context: Context, userId: String, onResult: (Boolean) -> Unit) {
        if (isNetworkConnected(context)) {
            val query: Query = getMyRankQuery(userId)
            query.get().addOnCompleteListener {
                if (it.isSuccessful) {
                    val documents = it.result?.documents
                    if (documents != null && documents.isNotEmpty()) {
                        // true means the id is already registered. A failed query and being
                        // offline also give false, so false does not prove the id is free.
                        onResult(true)
                    } else {
                        onResult(false)
                    }
                } else {
                    onResult(false)
                }
            }
        } else {
            onResult(false)
        }
    }


    // 닉네임 중복체크
    fun checkUserNickName(view: InputUserView, nickName: String) {
        if (isNetworkConnected(view as Context)) {
            getNicknameQuery(nickName).get().addOnCompleteListener {
                if (it.isSuccessful) {
                    val documents = it.result?.documents
                    if (documents != null && documents.isNotEmpty()) {
                        // true means the nickname is already taken by at least one record.
                        view.onResult(true)
                    } else {
                        view.onResult(false)
                    }
                } else if (it.isCanceled) {
                    // A cancelled task passes false, while a failure listener or being offline
                    // passes true. A failed task is reported by the failure listener alone.
                    view.onErrorResult(false)
                }
            }.addOnFailureListener {
                // A failed task reaches this listener with true, matching the offline branch
                // below.
                view.onErrorResult(true)
            }
        } else {
            view.onErrorResult(true)
        }
    }



    private fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only checks that some network is active, not that it reaches Firestore; a connected but
        // unusable network passes, and the query then fails through its listeners.
        return (cm.activeNetworkInfo != null)
    }


}
