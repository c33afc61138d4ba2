/*
 * Shows the user's profile page: avatar, name, VIP badge, sign-in streak, score, and a grid of
 * entries that open screens, web pages, a dialer or a copy-to-clipboard dialog. initView wires the
 * views and then starts network loads for the user profile, an incentive ad (FoxCustomerTm), a
 * rewarded video and a banner. The cached "user" object in CacheUtil is the shared state:
 * loadUserInfomation, loadScore and uploadAvatar write to it, and updateUI reads it back. Every
 * request sends the cached "jwt" and adds its subscription to one CompositeDisposable, which
 * onDestroy clears. EventBus messages and becoming visible both trigger reloads.
 */
package com.app.exchangestation.fragment

import android.Manifest
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.activity.AboutUsActivity
import com.app.exchangestation.activity.FeedbackActivity
import com.app.exchangestation.activity.NoticeMessageActivity
import com.app.exchangestation.activity.ScoreRecordActivity
import com.app.exchangestation.activity.SettingActivity
import com.app.exchangestation.activity.ShippingAddressActivity
import com.app.exchangestation.activity.SignCenterActivity
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.base.BaseFragment
import com.app.exchangestation.dialog.ConfirmDialog
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.model.User
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.ClipboardUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.FileSizeUtil
import com.app.exchangestation.util.GlideHelper
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.toast
import com.hzy.compress.ImageCompress
import com.hzy.compress.ImageConfig
import com.hzy.permissions.LarkPermissions
import com.hzy.selector.MediaSelector
import com.hzy.selector.bean.MediaSelectorFile
import com.hzy.selector.resolver.Const
import com.hzy.utils.AppUtil
import com.hzy.views.loading.LoadingDialog
import com.jaeger.library.StatusBarUtil
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.lechuan.midunovel.base.util.FoxBaseGsonUtil
import com.lechuan.midunovel.view.FoxCustomerTm
import com.lechuan.midunovel.view.FoxNsTmListener
import com.lechuan.midunovel.view.video.bean.FoxResponseBean
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.util.AdError
import com.qq.e.comm.util.StringUtil
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.include_mine.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyFragment : BaseFragment(), View.OnClickListener, RewardVideoADListener, UnifiedBannerADListener {

    /**
     * Created in loadAD and created again after each reward, so only one video is loaded at a
     * time.
     */
    private var rewardVideoAD: RewardVideoAD? = null
    /**
     * True between onADLoad and onReward. The "see video" entry checks it before trying showAD.
     */
    private var adLoaded: Boolean = false
    /**
     * Together with haveSeenAd, records the two halves of a score grant: an ad click and a
     * finished reward. Both must be true before addScore runs, and they can arrive in either
     * order.
     */
    private var haveClickAd: Boolean = false
    private var haveSeenAd: Boolean = false

    private var set: AnimationSet? = null

    private var foxCustomerTm: FoxCustomerTm? = null

    /**
     * Parsed from the incentive ad callback. It stays null until an ad arrives, and the red-packet
     * click does nothing while it is null.
     */
    private var dataBean: FoxResponseBean.DataBean? = null

    /**
     * Kept so onDestroy can destroy the banner that getBanner added to bannerContainer.
     */
    private var bv: UnifiedBannerView? = null

    /**
     * Shown only while an avatar upload is in flight. It is dismissed on both success and error.
     */
    private var mLoadingDialog: LoadingDialog? = null

    /**
     * Holds every request subscription started here, so clearing it in onDestroy cancels replies
     * that would otherwise reach a destroyed view.
     */
    private val disposables = CompositeDisposable()

    /**
     * Applies the translucent, light status bar before handing back the layout id, which is the
     * value that let returns.
     */
    override fun initLayout() = let {
        StatusBarUtil.setTranslucentForImageViewInFragment(activity!!, 0, null)
        StatusBarUtil.setLightMode(activity!!)
        R.layout.include_mine
    }

    override fun initView() {
        // EventBus rejects registering the same subscriber twice, so the check keeps a repeated
        // initView from failing. onDestroy undoes the registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Sizes the placeholder view to the real status bar height, so content is not drawn under
        // the translucent bar.
        val statusBarLayoutParams = fakeStatusBar.layoutParams as LinearLayout.LayoutParams
        statusBarLayoutParams.height = AppUtil.getStatusBarHeight(activity!!)
        fakeStatusBar.layoutParams = statusBarLayoutParams

        titleView.setRightClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!FastClickUtil.isFastClick()) {
                    startActivity(Intent(activity!!, SettingActivity::class.java))
                }
            }

        })

        // Fills the views from the cached user straight away, before the fresh profile request
        // below returns.
        updateUI()

        // Inside with(this), "this" is still the fragment, so every view shares the single onClick
        // below. The red-packet entry is wired separately in initTuiA.
        with(this) {
            ivAvatar.setOnClickListener(this)
            tvSignIn.setOnClickListener(this)
            llVipCard.setOnClickListener(this)
            tvEarylyChallenge.setOnClickListener(this)
            tvPointsKing.setOnClickListener(this)
            tvShippingAddress.setOnClickListener(this)
            tvIntegralWithdrawal.setOnClickListener(this)
            llScoreDetail.setOnClickListener(this)
            tvPointsDraw.setOnClickListener(this)
            tvSeeVideo.setOnClickListener(this)
            tvPointsWithdrawal.setOnClickListener(this)
            tvFaq.setOnClickListener(this)
            tvRecommendFriend.setOnClickListener(this)
            tvUserAgreement.setOnClickListener(this)
            tvPrivacyPolicy.setOnClickListener(this)
            tvFeedback.setOnClickListener(this)
            tvAboutUs.setOnClickListener(this)
            tvService.setOnClickListener(this)
            tvCompanyWechat.setOnClickListener(this)
        }

        loadNoticeMessage()
        loadUserInfomation()
        initTuiA()
        loadAD()
        loadBanner()
    }

    private fun loadAD() {
        // The listener is this fragment, so load, reward, click and error callbacks arrive in the
        // overrides below.
        rewardVideoAD = RewardVideoAD(activity!!, "YOUR_REWARD_VIDEO_POS_ID", this)
        rewardVideoAD!!.loadAD()
    }

    /**
     * Shows the video only if it is loaded, not yet shown, and more than one second from expiry.
     * For example, with expireTimestamp 50000 and elapsedRealtime 49500, 49500 is not below 49000,
     * so nothing is shown.
     */
    private fun showAD() {
        if (adLoaded && !rewardVideoAD!!.hasShown()) {
            val now = SystemClock.elapsedRealtime()
            if (now < rewardVideoAD!!.expireTimestamp - 1000) { //距过期不足一秒时不再展示
                rewardVideoAD!!.showAD()
            }
        }
    }

    /**
     * Called by the video ad once it is ready. It is the only place adLoaded becomes true.
     */
    override fun onADLoad() {
        adLoaded = true
    }

    override fun onVideoCached() {

    }

    override fun onADShow() {

    }

    override fun onADExpose() {

    }

    /**
     * Marks the video as watched. If the ad was already clicked, the score is granted and both
     * flags reset. Otherwise haveSeenAd stays true, so a later onADClick can still grant it.
     * Either way a new video is loaded for the next attempt.
     */
    override fun onReward() {
        adLoaded = false
        haveSeenAd = true
        if (haveClickAd) {
            addScore()
            haveClickAd = false
            haveSeenAd = false
        } else {
            toast("您必须点击屏幕下方广告后才能获得积分", activity!!)
        }
        loadAD()
    }

    /**
     * The click half of the grant. For example, if onReward came first and left haveSeenAd true,
     * this click calls addScore once and resets both flags, so a second click cannot grant twice.
     */
    override fun onADClick() {
        haveClickAd = true
        if (haveSeenAd) {
            addScore()
            haveClickAd = false
            haveSeenAd = false
        }
    }

    override fun onVideoComplete() {

    }

    override fun onADClose() {

    }

    /**
     * Shows the ad SDK's error code and message to the user as a toast.
     */
    override fun onError(adError: AdError?) {
        toast(String.format(Locale.getDefault(), "onError, error code: %d, error msg: %s",
            adError!!.errorCode, adError.errorMsg), activity!!)
    }

    /**
     * Asks the server to add points. On code 0 the server's "data" value is shown as the amount
     * gained, and loadScore then fetches the new total, because this reply does not change the
     * cached user.
     */
    private fun addScore() {
        val jwt = CacheUtil.getString(activity!!, "jwt")
        HttpUtil.apiService.addScore(jwt ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(t: ResponseBody) {
                    val responseJson = JSON.parseObject(t.string())
                    val code = responseJson.getIntValue("code")
                    val data = responseJson.getString("data")
                    if (code == 0) { // 成功
                        toast("+$data" + "积分", activity!!)
                        loadScore()
                    } else {
                        val errorMsg = responseJson.getString("msg")
                        toast(errorMsg, activity!!)
                    }
                }

                override fun onError(e: Throwable) {
                    // An HTTP error status shows the server's error body. Any other failure is
                    // treated as having no network.
                    if (e is HttpException) {
                        val error = e.response().errorBody()?.string()
                        toast(error!!, activity!!)
                    } else {
                        toast("似乎没网了，请检查您的网络设置", activity!!)
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onComplete() {

                }

            })

    }

    /**
     * Creates the incentive ad, parses the ad data when it arrives, and reports an exposure as
     * soon as the data is stored. The cached user id, if any, is passed with the load request.
     */
    private fun initTuiA() {
        foxCustomerTm = FoxCustomerTm(activity!!)
        if (foxCustomerTm != null) {

            foxCustomerTm!!.setAdListener(object : FoxNsTmListener {
                override fun onReceiveAd(data: String?) {
                    // An empty payload leaves dataBean unchanged, so the red-packet entry keeps
                    // doing nothing until real data arrives.
                    if (!StringUtil.isEmpty(data)) {
                        dataBean = FoxBaseGsonUtil.GsonToBean(data,
                            FoxResponseBean.DataBean::class.java)
                        if (null != foxCustomerTm) {
                            foxCustomerTm!!.adExposed()
                        }
                    }
                }

                override fun onFailedToReceiveAd() {

                }

                override fun onAdActivityClose(data: String?) {

                }

            })
        }

        val user = CacheUtil.getObject(activity!!, "user", User::class.java)
        if (foxCustomerTm != null) {
            foxCustomerTm!!.loadAd(363489, user?.userId)
        }

        // Wired here rather than with the other entries, next to the ad whose data its click
        // depends on.
        tvKindRedPacket.setOnClickListener(this)
    }

    /**
     * Re-fetches the profile each time the page becomes visible to the user, so changes made on
     * other screens show up here.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            loadUserInfomation()
        }
    }

    /**
     * Unregisters from EventBus, cancels pending requests, and releases both ad views before the
     * base class tears down.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        disposables.clear()
        if (foxCustomerTm != null) {
            foxCustomerTm!!.destroy()
        }
        bv?.destroy()
        super.onDestroy()
    }

    /**
     * Delivered on the main thread, so each branch can touch views directly. Type 2 re-fetches the
     * profile, 5 redraws from the cache only, and 8 refreshes just the score. Other types are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        when (event.eventType) {
            2 -> {
                loadUserInfomation()
            }
            5 -> {
                updateUI()
            }

            8 -> {
                loadScore()
            }
        }
    }

    /**
     * Draws only from the cached user and does nothing if no user is cached. A VIP sees the VIP
     * name instead of the sign-in streak. The name falls back to the mobile number when empty.
     */
    private fun updateUI() {
        val user = CacheUtil.getObject(activity!!, "user", User::class.java)
        user?.let {
            tvContinueAttendance.visibility = if (it.vip) View.GONE else View.VISIBLE
            tvVipName.visibility = if (it.vip) View.VISIBLE else View.GONE
            tvContinueAttendance.text = "已持续签到${it.continueSign}天"
            tvVipName.text = it.vipName
            tvScore.text = "当前${it.score}积分>>"
            GlideHelper.loadImage(activity!!,
                it.headImgSrc ?: "",
                R.mipmap.ic_default_avatar,
                ivAvatar)
            tvUsername.text = if (TextUtils.isEmpty(it.name)) it.mobile else it.name
            updateSignInStatus(it.hasSignToday)
        }
    }

    /**
     * The token is read once per click and appended as a query parameter to the web-page addresses
     * below. Each branch first checks FastClickUtil, so quick repeated taps do not open a screen
     * twice.
     */
    override fun onClick(v: View?) {
        val jwt = CacheUtil.getString(activity!!, "jwt")
        when (v?.id) {
            R.id.ivAvatar -> { // 头像
                if (!FastClickUtil.isFastClick()) {
                    // The picker opens only after storage and camera permissions are granted.
                    // Denial and the "go to settings" case each show their own toast.
                    LarkPermissions.requestPermission(activity!!,
                        object : LarkPermissions.PermissionCallback {
                            override fun granted() {
                                choosePicture()
                            }

                            override fun denied() {
                                toast("权限被拒绝", activity!!)
                            }

                            override fun goSettings() {
                                toast("请到设置中赋予该权限", activity!!)
                            }

                        },
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    )
                }
            }
            R.id.tvSignIn -> { // 签到中心
                if (!FastClickUtil.isFastClick()) {
                    startActivity(Intent(activity!!, SignCenterActivity::class.java))
                }
            }

            R.id.llVipCard -> { // vip会员卡
                if (!FastClickUtil.isFastClick()) {
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url", "https://exchange.example/flow/app/vip/index?jwt=" + jwt)
                    startActivity(intent)
                }
            }

            R.id.tvEarylyChallenge -> { // 早鸭挑战
                if (!FastClickUtil.isFastClick()) {
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url",
                        "https://exchange.example/flow/app/game/earlyChallenge/index?jwt=" + jwt)
                    startActivity(intent)
                }
            }

            R.id.tvPointsKing -> { // 积分王
                if (!FastClickUtil.isFastClick()) {
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url",
                        "https://exchange.example/flow/app/score/top/index?jwt=" + jwt)
                    startActivity(intent)
                }
            }

            R.id.tvPointsDraw -> { // 积分抽奖
                if (!FastClickUtil.isFastClick()) {
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url", "https://exchange.example/flow/app/draw/index?jwt=" + jwt)
                    startActivity(intent)
                }
            }

            R.id.tvShippingAddress -> { // 收货地址
                if (!FastClickUtil.isFastClick()) {
                    startActivity(Intent(activity!!, ShippingAddressActivity::class.java))
                }
            }

            R.id.tvIntegralWithdrawal -> { // 积分提现
                if (!FastClickUtil.isFastClick()) {
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url", "https://exchange.example/flow/app/cash/index?jwt=" + jwt)
                    startActivity(intent)
                }
            }

            R.id.tvKindRedPacket -> { // 推啊广告
                if (!FastClickUtil.isFastClick()) {
                    // Without received ad data there is no page to open, so the click is ignored.
                    // Otherwise the click is reported to the ad before its activity page opens.
                    if (null == dataBean) {
                        return
                    }
                    if (null != foxCustomerTm) {
                        foxCustomerTm!!.adClicked()
                    }

                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url", dataBean?.activityUrl)
                    startActivity(intent)
                }

            }


            R.id.tvPointsWithdrawal -> { // 积分兑换
                if (!FastClickUtil.isFastClick()) {

                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url",
                        "https://exchange.example/flow/app/score/shop/index?jwt=" + jwt)
                    startActivity(intent)
                }
            }

            R.id.tvSeeVideo -> { // 看个视频领积分
                if (!FastClickUtil.isFastClick()) {
                    // The video is shown only after phone-state, location and storage permissions
                    // are granted. If no video is loaded yet, the user is told to restart instead.
                    LarkPermissions.requestPermission(activity!!,
                        object : LarkPermissions.PermissionCallback {
                            override fun granted() {
                                if (adLoaded) {
                                    showAD()
                                } else {
                                    toast("视频加载失败，请重启app再试", activity!!)
                                }
                            }

                            override fun denied() {
                                toast("权限被拒绝", activity!!)
                            }

                            override fun goSettings() {
                                toast("请到设置中赋予该权限", activity!!)
                            }

                        },
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                }
            }

            R.id.llScoreDetail -> { // 积分明细
                if (!FastClickUtil.isFastClick()) {
                    startActivity(Intent(activity!!, ScoreRecordActivity::class.java))
                }
            }

            R.id.tvFaq -> { // 常见问题
                if (!FastClickUtil.isFastClick()) {
                    startActivity(Intent(activity!!, NoticeMessageActivity::class.java))
                }
            }

            // Reads the token again here rather than using the jwt read at the top; it is the same
            // cache key.
            R.id.tvUserAgreement -> { // 用户协议
                if (!FastClickUtil.isFastClick()) {
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url",
                        "https://exchange.example/flow/app/protocol?jwt=" + CacheUtil.getString(
                            activity!!,
                            "jwt"))
                    startActivity(intent)
                }
            }

            R.id.tvPrivacyPolicy -> { // 隐私条款
                if (!FastClickUtil.isFastClick()) {
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url",
                        "https://exchange.example/flow/app/privacy?jwt=" + CacheUtil.getString(
                            activity!!,
                            "jwt"))
                    startActivity(intent)
                }
            }

            R.id.tvFeedback -> { // 意见反馈
                if (!FastClickUtil.isFastClick()) {
                    startActivity(Intent(activity!!, FeedbackActivity::class.java))
                }
            }

            R.id.tvAboutUs -> { // 关于我们
                if (!FastClickUtil.isFastClick()) {
                    startActivity(Intent(activity!!, AboutUsActivity::class.java))
                }
            }

            R.id.tvRecommendFriend -> { // 分享给好友
                if (!FastClickUtil.isFastClick()) {
                    val intent = Intent(activity!!, WebViewActivity::class.java)
                    intent.putExtra("url", "https://exchange.example/flow/app/share/index?jwt=" + jwt)
                    startActivity(intent)
                }
            }

            R.id.tvService -> { // 联系客服
                if (!FastClickUtil.isFastClick()) {
                    val intent = Intent()
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is requested.
                    intent.action = Intent.ACTION_DIAL
                    val data = Uri.parse("tel:" + getString(R.string.service_tel_num))
                    intent.data = data
                    startActivity(intent)
                }
            }

            R.id.tvCompanyWechat -> { // 客服微信
                if (!FastClickUtil.isFastClick()) {
                    // The dialog is shown after the ID has already been copied, so the text only
                    // confirms what happened.
                    showCopyWechatDialog()
                }
            }
        }
    }

    /**
     * Builds a download link from the cached share code, copies it to the clipboard, and then
     * shows a dialog that must be dismissed with its button.
     */
    private fun showShareDialog() {
        val shareUrl = "https://exchange.example/flow/app/download?code=${CacheUtil.getString(activity!!, "shareCode")}&type=10"
        ClipboardUtil.copy(activity!!, shareUrl)
        val shareDialog = ConfirmDialog()
        shareDialog.isCancelable = false
        shareDialog.setTitle("提示")
        shareDialog.confirm = "确定"
        shareDialog.message = "分享链接已复制到您的剪切板，请到微信或者qq粘贴分享给您的好友"
        shareDialog.isCenterShowMessage(true)
        shareDialog.setConfirmClickListener { shareDialog.dismiss() }
        shareDialog.show(activity!!.supportFragmentManager, "share")
    }

    private fun showCopyWechatDialog() {
        ClipboardUtil.copy(activity!!, getString(R.string.company_wechat_number))
        val confirmDialog = ConfirmDialog()
        confirmDialog.isCancelable = false
        confirmDialog.setTitle("提示")
        confirmDialog.confirm = "确定"
        confirmDialog.message = "客服微信已复制到您的剪切板，请到微信粘贴添加好友"
        confirmDialog.isCenterShowMessage(true)
        confirmDialog.setConfirmClickListener { confirmDialog.dismiss() }
        confirmDialog.show(activity!!.supportFragmentManager, "share")
    }

    private fun choosePicture() {
        // Limits the picker to a single photo with no camera, video, crop or built-in compression.
        // Size handling happens later in uploadAvatar.
        val mediaOptions = MediaSelector.MediaOptions()
        mediaOptions.showCamera = false
        mediaOptions.isCompress = false
        mediaOptions.showVideo = false
        mediaOptions.isCrop = false
        mediaOptions.maxChooseMedia = 1
        MediaSelector.with(this).setMediaOptions(mediaOptions).openMediaSelectorActivity()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only replies from the media picker, where both the result code and the request
        // code match the selector's constants.
        if (resultCode == Const.CODE_RESULT_MEDIA) {
            if (requestCode == Const.CODE_REQUEST_MEDIA) {
                val fileList = MediaSelector.obtainMediaFile(data)
                if (fileList?.size!! > 0) {
                    uploadAvatar(fileList)
                }
            }
        }
    }

    /**
     * Takes the first chosen file. Files over 2 MB are compressed first, and the success callback
     * stores the new path and calls this method again, so the compressed file goes through the
     * same size check. For example, a 3.5 MB photo is compressed, and if the result is 0.8 MB it
     * is uploaded on the second pass.
     */
    private fun uploadAvatar(fileList: List<MediaSelectorFile>) {
        val file = fileList[0].filePath
        val fileMbSize = FileSizeUtil.getFileOrFilesSize(file, FileSizeUtil.SIZETYPE_MB)
        // 图片超过2M时压缩后再上传
        if (fileMbSize > 2) {
            val config = ImageConfig.getDefaultConfig(file!!)
            ImageCompress.get().compress(activity!!, config, object : ImageCompress.OnCompressImageCallback {
                override fun onSuccess(filePath: String?) {
                    fileList[0].filePath = filePath
                    uploadAvatar(fileList)
                }
            })
            // Returns here because the upload continues from the compression callback, not from
            // this call.
            return
        }

        val uploadFile = File(file)
        val jwt = CacheUtil.getString(activity!!, "jwt")
        mLoadingDialog = LoadingDialog.Builder(activity!!)
            .cancelOutside(false)
            .setMessage("上传中...")
            .create()
        mLoadingDialog!!.show()
        // Sends the file as the multipart part "imgFile", using the file's own name.
        val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), uploadFile)
        val multipartBody =
            MultipartBody.Part.createFormData("imgFile", uploadFile.name, requestBody)
        HttpUtil.uploadApiService.uploadAvatar(jwt ?: "", multipartBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(t: ResponseBody) {
                    if (mLoadingDialog != null) {
                        mLoadingDialog!!.dismiss()
                    }
                    val responseJson = JSON.parseObject(t.string())
                    val code = responseJson.getIntValue("code")
                    // On success the reply's "data" is the new avatar address. It is shown at once
                    // and also saved into the cached user, so later updateUI calls keep it.
                    if (code == 0) {
                        GlideHelper.loadImage(activity!!,
                            responseJson.getString("data"),
                            ivAvatar)
                        val user = CacheUtil.getObject(activity!!, "user", User::class.java)
                        user?.headImgSrc = responseJson.getString("data")
                        CacheUtil.putObject(activity!!, "user", user!!)
                    } else {
                        val errorMsg = responseJson.getString("msg")
                        toast(errorMsg, activity!!)
                    }
                }

                override fun onError(e: Throwable) {
                    if (mLoadingDialog != null) {
                        mLoadingDialog!!.dismiss()
                    }
                    if (e is HttpException) {
                        val error = e.response().errorBody()?.string()
                        toast(error!!, activity!!)
                    } else {
                        toast("似乎没网了，请检查您的网络设置", activity!!)
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onComplete() {
                }

            })
    }

    /**
     * Fetches the full profile, replaces the cached user with it, and redraws. Because updateUI
     * reads the cache, the write must come before the redraw.
     */
    private fun loadUserInfomation() {
        val jwt = CacheUtil.getString(activity!!, "jwt")
        HttpUtil.apiService.loadUserInfomation(jwt ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(t: ResponseBody) {
                    val responseJson = JSON.parseObject(t.string())
                    val code = responseJson.getIntValue("code")
                    if (code == 0) {
                        val user = JSON.parseObject(responseJson.getString("data"), User::class.java)
                        CacheUtil.putObject(activity!!, "user", user)
                        updateUI()
                    } else {
                        val errorMsg = responseJson.getString("msg")
                        toast(errorMsg, activity!!)
                    }
                }

                override fun onError(e: Throwable) {
                    if (e is HttpException) {
                        val error = e.response().errorBody()?.string()
                        toast(error!!, activity!!)
                    } else {
                        toast("似乎没网了，请检查您的网络设置", activity!!)
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * Fetches only the score and updates the text and the cached user's score, leaving the other
     * fields alone. For example, data "120" shows "当前120积分>>" and stores 120, while an empty data
     * value stores 0. Nothing changes if no user is cached.
     */
    private fun loadScore() {
        val jwt = CacheUtil.getString(activity!!, "jwt")
        HttpUtil.apiService.loadScore(jwt ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(t: ResponseBody) {
                    val responseJson = JSON.parseObject(t.string())
                    val code = responseJson.getIntValue("code")
                    val data = responseJson.getString("data")
                    if (code == 0) {
                        val user = CacheUtil.getObject(activity!!, "user", User::class.java)
                        user?.let {
                            tvScore.text = "当前$data" + "积分>>"
                            it.score = if (TextUtils.isEmpty(data)) 0 else data.toInt()
                            CacheUtil.putObject(activity!!, "user", it)
                        }
                    } else {
                        val errorMsg = responseJson.getString("msg")
                        toast(errorMsg, activity!!)
                    }
                }

                override fun onError(e: Throwable) {
                    if (e is HttpException) {
                        val error = e.response().errorBody()?.string()
                        toast(error!!, activity!!)
                    } else {
                        toast("似乎没网了，请检查您的网络设置", activity!!)
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Chooses the label from string resources depending on whether the user has signed in today.
     */
    private fun updateSignInStatus(hasSignedIn: Boolean) {
        tvSignIn.text = getString(if (hasSignedIn) R.string.signed_in else R.string.sign_in)
    }

    /**
     * Creates the banner, adds it to its container and starts loading. Banner callbacks arrive in
     * the empty overrides at the end of the class.
     */
    private fun loadBanner() {
        getBanner()?.loadAD()
    }

    private fun getBanner(): UnifiedBannerView? {
        bv = UnifiedBannerView(activity!!, "YOUR_BANNER_POS_ID", this)
        bannerContainer.addView(bv, getUnifiedBannerLayoutParams())
        return bv
    }

    /**
     * Sets the banner to full screen width with a 6.4:1 aspect ratio. For example, a width of 1080
     * gives 1080 / 6.4 = 168.75, which rounds to a height of 169.
     */
    private fun getUnifiedBannerLayoutParams(): FrameLayout.LayoutParams? {
        val screenSize = Point()
        activity!!.windowManager.defaultDisplay.getSize(screenSize)
        return FrameLayout.LayoutParams(
            screenSize.x,
            (screenSize.x / 6.4f).roundToInt()
        )
    }

    /**
     * Called from initView but has no body, so it currently loads nothing.
     */
    private fun loadNoticeMessage() {

    }

    /**
     * The banner callbacks from here on all have empty bodies, so banner loading, failures and
     * clicks change nothing on this page.
     */
    override fun onADReceive() {

    }

    override fun onADExposure() {
    }

    override fun onADClosed() {
    }

    override fun onADLeftApplication() {
    }

    override fun onNoAD(error: AdError?) {

    }

    override fun onADCloseOverlay() {

    }

    override fun onADOpenOverlay() {
    }

    override fun onADClicked() {
    }
}
