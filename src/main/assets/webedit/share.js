// 分享页：正文只读展示，图片按页面宽度缩放，附件链接不可点击
$(function () {
    var $body = $('#divBody');
    $body.find('[contenteditable]').removeAttr('contenteditable');
    $body.find('img').each(function () {
        $(this).css({ 'max-width': '100%', 'height': 'auto' });
    });
    $body.find('a').on('click', function (e) {
        e.preventDefault();
    });
});
