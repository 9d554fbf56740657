/*
 * Holds the fixed text for the privacy policy and the terms as two ordered lists of paragraphs.
 * Shared constants are inserted into several entries, so editing one constant changes every place
 * it appears. Each list element is one section, with its heading and body in one string separated
 * by a newline.
 */
package com.velvenia.ledger

object StoreText {
    const val OWNER = "示例工作室"
    const val CONTACT = "support@ledger.example"
    const val SITE = "https://www.ledger.example"
    /**
     * Appears only in the final contact section of PRIVACY.
     */
    const val POLICY_URL = "https://privacy.ledger.example"
    /**
     * Used as the last entry of both lists, so one edit updates the date in both texts.
     */
    const val UPDATED = "2026 年 11 月 16 日"

    /**
     * Built once when the object is first accessed, and the string templates are filled in at that
     * moment.
     */
    val PRIVACY = listOf(
        "一建记账（以下简称本应用）由 $OWNER 提供。我们尽量少拿数据，这一版你记的账只放在这台手机上。",

        "一、我们收集什么\n" +
            "本应用不注册服务器账号、不收集设备标识、不接入广告或统计 SDK，也不读取你的通讯录、短信和位置。你填写的账目、账户、分类、预算、周期账单、备注、头像和小票照片，全部保存在应用自己的私有目录里。",

        "二、照片与相机\n" +
            "拍小票或设置头像时，只读取你当场选择或拍摄的那一张图片，压缩后存入应用私有目录。不会扫描整个相册，也不会在后台自动上传。",

        "三、手机号与短信\n" +
            "绑定手机号时，我们通过阿里云短信服务向你发送一次验证码，用于确认号码属于你本人，验证码 5 分钟内有效，不保存原文。手机号只用于登录识别、账号找回和必要的安全通知，不用于营销，也不会提供给第三方。",

        "四、同步\n" +
            "只有你主动绑定手机号并登录云端账号后，账目才会加密传输到我们自己的服务器，用于在另一台手机上查看同一本账。不登录时不会发生任何上传。",

        "五、通知\n" +
            "打卡和预算提醒用系统本地通知，由手机自己排期，不经过任何服务器。可以在系统设置里关掉。",

        "六、备份与导出\n" +
            "备份文件、CSV 和共享账本都由你主动点「发出」才会生成，之后交给系统分享面板，由你选择存到哪里或发给谁。本应用不知道该文件最终去了哪里。",

        "七、数据删除\n" +
            "单笔账单删除后先放进回收站，可以在回收站彻底删除；「关于」里可以清空当前账本；退出云端账号会停止同步。卸载应用或在系统设置里清除应用数据，会连同照片一起删掉，且无法恢复。注销账号可发邮件到 support@ledger.example。",

        "八、第三方\n" +
            "本应用只使用阿里云短信服务发送验证码，不接入第三方登录、支付、广告、推送或统计服务，不会把你的数据交给其他第三方。",

        "九、未成年人\n" +
            "本应用不面向 14 周岁以下儿童单独提供服务。未成年人应在监护人指导下使用。",

        "十、变更\n" +
            "如果以后增加需要联网的功能，我们会在应用内说明并重新征得你的同意。",

        "十一、联系我们\n" +
            "运营主体：$OWNER\n" +
            "联系邮箱：$CONTACT\n" +
            "完整政策：$POLICY_URL",

        "更新日期：$UPDATED",
    )

    /**
     * Uses the same layout as PRIVACY, with numbered sections followed by a closing date line.
     */
    val TERMS = listOf(
        "一、服务内容\n" +
            "一建记账是一款本地记账工具，帮你记录收支、管理账户和分类、查看统计。所有计算都在你的手机上完成。",

        "二、数据归属\n" +
            "账目数据归你所有。请自行定期使用「账单备份」导出保存。卸载应用或清除应用数据会导致数据丢失，本应用无法帮你找回。",

        "三、会员与积分\n" +
            "当前版本的会员天数通过签到积分、邀请好友或应用内直接开通获得，不涉及真实扣款，也不提供自动续费。如果以后接入真实支付，会先明确告知价格和退款规则。",

        "四、使用规范\n" +
            "请勿利用本应用从事违法活动，或用于伪造、篡改他人财务记录。",

        "五、免责\n" +
            "本应用只做记录，不构成任何投资、税务或法律建议。因设备损坏、系统清理等非本应用原因造成的数据丢失，我们不承担责任。",

        "六、协议更新\n" +
            "协议有变化会在应用内提示。继续使用即视为接受更新后的条款。",

        "七、联系方式\n" +
            "$CONTACT",

        "更新日期：$UPDATED",
    )
}
